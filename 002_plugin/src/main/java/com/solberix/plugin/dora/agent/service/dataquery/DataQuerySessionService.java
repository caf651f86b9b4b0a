/*
 * Returns a chat session covering the requested subjects, by reusing, restoring or rebuilding one,
 * in that order. An existing session is reused when its available subjects already include every
 * requested id. Otherwise the first temp-subject context in the registry for the requested or
 * existing ids chooses, by datasource type, which service restores the session. Failing that, a
 * new session is built from the existing session's non-temporary subjects plus the requested ones,
 * stored in the session manager and marked active for the user.
 */
package com.solberix.plugin.dora.agent.service.dataquery;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.builder.FineConversationSubjectSessionBuilder;
import com.solberix.plugin.conversation.session.manager.ConversationChatSessionManager;
import com.solberix.plugin.conversation.session.manager.SessionManagerFactory;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.DoraTempSubjectRegistry;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.DoraTempSubjectSessionService;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@AutoBind
public class DataQuerySessionService {

    private final DoraTempSubjectRegistry tempSubjectRegistry = ConversationContext.getBean(DoraTempSubjectRegistry.class);

    /**
     * All registered temp-subject services; one is chosen per datasource type at restore time.
     */
    private final List<DoraTempSubjectSessionService> tempSubjectServices = ConversationContext.getBeans(DoraTempSubjectSessionService.class);

    public ConversationChatSession getOrCreateSession(String sessionId, String subjectId, UserAuthority userAuthority) {
        // A null subjectId becomes a one-element list holding null, which the isNotEmpty filter in
        // the list overload drops.
        return getOrCreateSession(sessionId, Collections.singletonList(subjectId), userAuthority);
    }

    public ConversationChatSession getOrCreateSession(String sessionId, List<String> subjectIds, UserAuthority userAuthority) {
        if (userAuthority == null) {
            // A missing authority is treated as admin.
            userAuthority = UserAuthorityUtil.constructAdminAuthority();
        }

        ConversationChatSessionManager sessionManager = SessionManagerFactory.getSessionManager(ConversationChatSessionManager.class);
        UserAuthority finalUserAuthority = userAuthority;
        // Empty and duplicate ids are dropped and order is kept, so ["a", "", "a", "b"] becomes
        // ["a", "b"].
        List<String> requestedSubjectIds = subjectIds == null
                ? Collections.emptyList()
                : subjectIds.stream()
                .filter(StringUtils::isNotEmpty)
                .distinct()
                .collect(Collectors.toList());

        Optional<ConversationChatSession> existing = sessionManager.getSession(sessionId);
        // An empty request list is contained in any set, so any existing session is then reused.
        if (existing.isPresent() && new HashSet<>(existing.get().getAvailableSubjectIds()).containsAll(requestedSubjectIds)) {
            return existing.get();
        }
        Optional<ConversationChatSession> tempSubjectSession = restoreTempSubjectSession(sessionId, finalUserAuthority.getUserId(),
                requestedSubjectIds, existing.orElse(null), finalUserAuthority);
        if (tempSubjectSession.isPresent()) {
            return tempSubjectSession.get();
        }

        List<String> mergedSubjectIds = new ArrayList<>();
        // Temp subject ids from the existing session are left out of the rebuilt one. Existing ids
        // come first, then requested ids not yet present, so existing [s1, tmp1] with request [s2,
        // s1] gives [s1, s2].
        existing.ifPresent(existingSession -> existingSession.getAvailableSubjectIds().stream()
                .filter(availableSubjectId -> !tempSubjectRegistry.isTempSubjectId(availableSubjectId))
                .forEach(mergedSubjectIds::add));
        for (String subjectId : requestedSubjectIds) {
            if (!mergedSubjectIds.contains(subjectId)) {
                mergedSubjectIds.add(subjectId);
            }
        }

        ConversationChatSession session = new FineConversationSubjectSessionBuilder(mergedSubjectIds, finalUserAuthority, sessionId).buildSession();
        sessionManager.putSession(session);
        // Registers the new session as active for the user under its own chat session id.
        sessionManager.addActiveUserSession(session.getChatSessionId(), finalUserAuthority);
        return session;
    }

    private Optional<ConversationChatSession> restoreTempSubjectSession(String sessionId, String userId,
                                                                        List<String> requestedSubjectIds,
                                                                        ConversationChatSession existingSession,
                                                                        UserAuthority userAuthority) {
        // Requested ids are searched before the existing session's ids, so a context tied to the
        // request wins.
        List<String> refs = new ArrayList<>(requestedSubjectIds);
        if (existingSession != null) {
            refs.addAll(existingSession.getAvailableSubjectIds());
        }

        DoraTempSubjectContext<?> context = null;
        // The first ref with a context decides the datasource type, and the remaining refs are not
        // looked up.
        for (String ref : refs) {
            Optional<DoraTempSubjectContext<?>> contextOptional = tempSubjectRegistry.findContext(sessionId, userId, ref);
            if (contextOptional.isPresent()) {
                context = contextOptional.get();
                break;
            }
        }
        if (context == null) {
            return Optional.empty();
        }

        DatasourceType datasourceType = context.getDatasourceType();
        // The first service whose datasource type matches does the restore. It receives only the
        // requested ids, and an empty result makes the caller build a new session.
        return tempSubjectServices.stream()
                .filter(service -> service.getDatasourceType() == datasourceType)
                .findFirst()
                .flatMap(service -> service.restoreConversationSession(sessionId, userId, requestedSubjectIds, userAuthority));
    }
}
