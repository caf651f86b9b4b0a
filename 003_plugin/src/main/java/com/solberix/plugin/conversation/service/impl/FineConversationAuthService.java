/*
 * Answers the plugin's permission questions for intelligent Q&A and its configuration screens.
 * Each public check uses hasAuthority, which accepts a platform admin or a view or edit grant on a
 * named authority entry. Most checks also require checkChatBIUserTypesAnyAuth, which needs the
 * user to hold either of two ChatBI user product types. Lookup failures in either helper are
 * logged and count as denied.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.service.ConversationAuthService;
import com.solberix.plugin.conversation.user.type.ChatBIDesignUserKey;
import com.solberix.plugin.conversation.user.type.ChatBIViewUserKey;
import com.fr.decision.authority.base.constant.type.authority.EditAuthorityType;
import com.fr.decision.authority.base.constant.type.authority.ViewAuthorityType;
import com.fr.decision.authority.controller.DefaultAuthorityController;
import com.fr.decision.authority.data.User;
import com.fr.decision.authority.data.extra.user.type.UserProductTypeKey;
import com.fr.decision.webservice.impl.user.type.UserProductType;
import com.fr.decision.webservice.utils.ControllerFactoryUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.platform.scaffold.PlatformScaffold;
import com.fr.platform.scaffold.configuration.PlatformScaffoldConfiguration;

import java.util.Arrays;

@AutoBind
public class FineConversationAuthService implements ConversationAuthService {
    /**
     * Admins pass at once. Others need the platform's isGradeAuthority setting on, the Q&A
     * authority entry and one of the ChatBI user types, checked in that order with
     * short-circuiting.
     */
    @Override
    public boolean hasQaAuthority(UserAuthority userAuthority) {
        if (userAuthority.isAdmin()) {
            return true;
        }
        return PlatformScaffold.getAuthorityConfigProvider().isGradeAuthority()
                && hasAuthority(userAuthority, "plugin-bi-intelligent-qa")
                && checkChatBIUserTypesAnyAuth(userAuthority, ChatBIDesignUserKey.KEY, ChatBIViewUserKey.KEY);
    }

    /**
     * Loads the user record by id and passes if any listed key's product type accepts that user;
     * with no keys anyMatch yields false.
     */
    private boolean checkChatBIUserTypesAnyAuth(UserAuthority userAuthority, UserProductTypeKey... keys) {
        try {
            User user = PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider()
                    .getAuthorityContextProvider().getUserController().getById(userAuthority.getUserId());
            return Arrays.stream(keys).anyMatch(k -> UserProductType.fromKey(k).checkUserAvailable(user));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "check user type authority fail");
            return false;
        }
    }

    @Override
    public boolean hasQaConfigAuthority(UserAuthority userAuthority) {
        return hasAuthority(userAuthority, "plugin-bi-intelligent-qa-config")
                && checkChatBIUserTypesAnyAuth(userAuthority, ChatBIDesignUserKey.KEY, ChatBIViewUserKey.KEY);
    }

    /**
     * Unlike the other config checks, this needs only the authority entry, not a ChatBI user type.
     */
    @Override
    public boolean hasQaPreloadConfigAuthority(UserAuthority userAuthority) {
        return hasAuthority(userAuthority, "plugin-bi-intelligent-qa-config-preload");
    }

    @Override
    public boolean hasAIAssistantConfigAuth(UserAuthority userAuthority) {
        return hasAuthority(userAuthority, "plugin-bi-ai-assistant-config") && checkChatBIUserTypesAnyAuth(userAuthority, ChatBIDesignUserKey.KEY, ChatBIViewUserKey.KEY);
    }

    private boolean hasAuthority(UserAuthority userAuthority, String authorityType) {
        DefaultAuthorityController authorityController = PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider()
                .getAuthorityContextProvider().getAuthorityController();
        try {
            String userId = userAuthority.getUserId();
            // The admin check comes first and needs no authority lookup; either a view or an edit
            // grant on the entry is enough.
            return ControllerFactoryUtils.isAdmin(userId) ||
                    authorityController.doesUserHaveAuthority(userId, authorityType, ViewAuthorityType.TYPE) ||
                    authorityController.doesUserHaveAuthority(userId, authorityType, EditAuthorityType.TYPE);
        } catch (Exception e) {
            // Any exception, such as a failed lookup, denies access rather than propagating.
            FineLoggerFactory.getLogger().error(String.format("[FineConversationAuthService][%s] hasQaConfigAuth error", authorityType), e);
            return false;
        }
    }
}
