/*
 * Turns a Dora user name, or failing that an external user name, into a UserAuthority through
 * UserAuthorityUtil, returning null when no usable user results.
 */
package com.solberix.plugin.dora.im.service.support;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;

/**
 * 基于 SolbeRix 用户上下文 API 的默认身份解析实现。
 */
@AutoBind
public class FineImUserAuthorityResolver implements ImUserAuthorityResolver {

    @Override
    public UserAuthority resolve(String doraUserName, String externalUserName) {
        // The external name is tried only when the Dora name is blank; a Dora name that resolves
        // to nothing returns null without falling back to the external name.
        if (!isBlank(doraUserName)) {
            return normalize(UserAuthorityUtil.constructUserByUserName(doraUserName.trim()));
        }
        if (!isBlank(externalUserName)) {
            return normalize(UserAuthorityUtil.constructUserByUserName(externalUserName.trim()));
        }
        return null;
    }

    private UserAuthority normalize(UserAuthority userAuthority) {
        // A null authority or one with a blank userId counts as no user.
        if (userAuthority == null || isBlank(userAuthority.getUserId())) {
            return null;
        }
        // SolbeRix 内置的“未知用户”视为无效身份。
        String unknownUser = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("BI-Unknown_User");
        // Compared exactly, including case, against the localized text of the BI-Unknown_User key.
        if (unknownUser.equals(userAuthority.getUserId())) {
            return null;
        }
        return userAuthority;
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
