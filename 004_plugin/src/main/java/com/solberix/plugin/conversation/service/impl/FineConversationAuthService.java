/*
 * Decides whether a user may use the intelligent Q&A plugin. Users on the platform admin list
 * always pass. Any other user passes only when multi-privilege support and grade authority are
 * both enabled, and the user is a controller admin or holds view authority on the entity
 * "plugin-bi-intelligent-qa". Any exception during the check yields false.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.service.ConversationAuthService;
import com.fr.decision.authority.base.constant.type.authority.ViewAuthorityType;
import com.fr.decision.authority.controller.DefaultAuthorityController;
import com.fr.decision.webservice.utils.ControllerFactoryUtils;
import com.fr.decision.webservice.v10.user.UserService;
import com.fr.platform.scaffold.PlatformScaffold;
import com.fr.platform.scaffold.configuration.PlatformScaffoldConfiguration;

import java.util.List;

@AutoBind
public class FineConversationAuthService implements ConversationAuthService {

    @Override
    public boolean hasAuthority(String userId) {
        try {
            // The admin list is checked first, so admins are not affected by the multi-privilege
            // and grade settings below.
            if (isAdmin(userId)) {
                return true;
            }
            DefaultAuthorityController authorityController = PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider().getAuthorityContextProvider().getAuthorityController();

            boolean hasAuthority = ControllerFactoryUtils.isAdmin(userId) ||
                    authorityController.doesUserHaveAuthority(userId, "plugin-bi-intelligent-qa", ViewAuthorityType.TYPE);
            // Both platform settings must be on. If either is off, even a user with view authority
            // is denied.
            return PlatformScaffold.getBasicConfigProvider().supportMultiPrivilege() &&
                    PlatformScaffold.getAuthorityConfigProvider().isGradeAuthority() &&
                    hasAuthority;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any id in the admin list counts. A failed lookup returns false.
     */
    private boolean isAdmin(String userId) {
        List<String> adminUserIdList = null;
        try {
            adminUserIdList = UserService.getInstance().getAdminUserIdList();
        } catch (Exception e) {
            return false;
        }
        return adminUserIdList.contains(userId);
    }
}
