/*
 * Opens, looks up and closes dashboard chat sessions held by FineDashboardChatSessionManager.
 * Opening creates a session with an empty history, the user's id and name, and preload data
 * computed for that user, then registers it under the given session id. The preload data covers
 * the preloaded nodes of type DASHBOARD: their authority records, their publish info, and the
 * subset of ids the user is allowed to access.
 */
package com.solberix.plugin.chat.dashboard.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.session.SessionType;
import com.solberix.plugin.chat.dashboard.bean.BIPublishInfoBean;
import com.solberix.plugin.chat.dashboard.bi.helper.PublishInfoHelper;
import com.solberix.plugin.chat.dashboard.dto.preload.PreloadDashboardNodeDTO;
import com.solberix.plugin.chat.dashboard.service.DashboardPreloadService;
import com.solberix.plugin.chat.dashboard.service.DashboardSessionService;
import com.solberix.plugin.chat.dashboard.session.ChatDashboardSession;
import com.solberix.plugin.chat.dashboard.session.DashboardPreloadData;
import com.solberix.plugin.chat.dashboard.session.FineChatDashboardSession;
import com.solberix.plugin.chat.dashboard.session.FineDashboardChatSessionManager;
import com.solberix.plugin.chat.dashboard.session.FineDashboardPreloadData;
import com.solberix.plugin.chat.dashboard.session.FineDashboardSessionHistory;
import com.solberix.plugin.chat.dashboard.session.FineSearchingUserProfile;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.fr.decision.authority.data.Authority;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@AutoBind
public class FineDashboardSessionService implements DashboardSessionService {
    private final DashboardPreloadService preloadService = ConversationContext
            .getBean(DashboardPreloadService.class);
    private final FineDashboardChatSessionManager dashboardChatSessionManager = ConversationContext
            .getBean(FineDashboardChatSessionManager.class);

    @Override
    public ChatDashboardSession openSession(String sessionId, UserAuthority userAuthority) {
        FineDashboardSessionHistory dashboardSessionHistory = new FineDashboardSessionHistory();

        // Preload data is rebuilt on every open, so each session reflects the preloaded set and
        // the user's permissions at the moment it opens.
        FineChatDashboardSession fineChatDashboardSession = new FineChatDashboardSession(
                sessionId,
                null,
                null,
                userAuthority.getUserId(),
                SessionType.DASHBOARD,
                dashboardSessionHistory,
                "",
                new FineSearchingUserProfile(userAuthority.getUserName()),
                buildPreloadData(userAuthority));
        // Registered before it is returned, so getSession with the same id can find it right away.
        dashboardChatSessionManager.putSession(fineChatDashboardSession);
        return fineChatDashboardSession;
    }

    @Override
    public void closeSession(String sessionId) {
        dashboardChatSessionManager.closeSession(sessionId);
    }

    @Override
    public ChatDashboardSession getSession(String sessionId) {
        // An unknown id throws AISessionNotExistException.
        return dashboardChatSessionManager
                .getSession(sessionId)
                .orElseThrow(() -> new AISessionNotExistException(sessionId));
    }

    private DashboardPreloadData buildPreloadData(UserAuthority userAuthority) {
        // The comparison ignores case, and nodes of any other type, such as PACKAGE, are left out.
        Set<String> publishBIEntryIds = preloadService
                .getAllPreloadDashboardNodes()
                .stream()
                .filter(i -> "DASHBOARD".equalsIgnoreCase(i.getType()))
                .map(PreloadDashboardNodeDTO::getId)
                .collect(Collectors.toSet());

        // The entry and publish-info maps cover every preloaded dashboard, whoever the user is;
        // only authEntryIds is narrowed by the user's authority.
        Map<String, Authority> entryNodesMap = PublishInfoHelper.getEntryNodeMap(publishBIEntryIds);
        Map<String, BIPublishInfoBean> publishSubjectInfos = PublishInfoHelper.getPublishSubjectInfos(entryNodesMap);
        Set<String> authEntryIds = PublishInfoHelper.filterAuthEntryIds(publishBIEntryIds, userAuthority);
        return new FineDashboardPreloadData(entryNodesMap, publishSubjectInfos, authEntryIds);
    }

}
