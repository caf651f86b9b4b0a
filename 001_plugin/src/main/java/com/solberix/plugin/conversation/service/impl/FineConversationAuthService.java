/*
 * Answers whether a user may use AI question answering, configure it, or configure the AI
 * assistant, each through a named platform authority type. hasAuthority grants access to users
 * reported as admin by ControllerFactoryUtils or holding either view or edit authority of that
 * type. An error during the check denies access instead of propagating.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.service.ConversationAuthService;
import com.fr.decision.authority.base.constant.type.authority.EditAuthorityType;
import com.fr.decision.authority.base.constant.type.authority.ViewAuthorityType;
import com.fr.decision.authority.controller.DefaultAuthorityController;
import com.fr.decision.webservice.utils.ControllerFactoryUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.platform.scaffold.PlatformScaffold;
import com.fr.platform.scaffold.configuration.PlatformScaffoldConfiguration;

/**
 * @description ai问答与 ai助手配置 鉴权服务
 **/
@AutoBind
public class FineConversationAuthService implements ConversationAuthService {

    @Override
    public boolean hasQaAuthority(UserAuthority userAuthority){
        // Admins pass directly; any other user needs grade authority switched on in the platform
        // and the QA authority, so with grade authority off every non-admin is denied.
        return userAuthority.isAdmin() || (PlatformScaffold.getAuthorityConfigProvider().isGradeAuthority() && hasAuthority(userAuthority, "plugin-bi-intelligent-qa"));
    }

    @Override
    public boolean hasQaConfigAuthority(UserAuthority userAuthority){
        return hasAuthority(userAuthority, "plugin-bi-intelligent-qa-config");
    }

    @Override
    public boolean hasAIAssistantConfigAuth(UserAuthority userAuthority){
        return hasAuthority(userAuthority, "plugin-bi-ai-assistant-config");
    }

    private boolean hasAuthority(UserAuthority userAuthority, String authorityType){
        // Fetched outside the try, so a failure while obtaining the controller is not caught here.
        DefaultAuthorityController authorityController = PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider().getAuthorityContextProvider().getAuthorityController();
        try {
            String userId = userAuthority.getUserId();
            return ControllerFactoryUtils.isAdmin(userId) ||
                    authorityController.doesUserHaveAuthority(userId, authorityType, ViewAuthorityType.TYPE) ||
                    authorityController.doesUserHaveAuthority(userId, authorityType, EditAuthorityType.TYPE);
        } catch (Exception e){
            // A failed lookup counts as no authority, so callers see a denial rather than an
            // exception.
            FineLoggerFactory.getLogger().error(String.format("[FineConversationAuthService][%s] hasQaConfigAuth error", authorityType), e);
            return false;
        }
    }
}
