/*
 * Makes sure a Dora agent session exists for an IM session id and user, creating one when lookup
 * finds none, then sets its agent id and optional name and saves its metadata. The user-name
 * overload builds a user authority and delegates to the full method, and blank inputs make either
 * method return without doing anything.
 */
package com.solberix.plugin.dora.im.service.support;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

public final class FineImDoraSessionSyncHelper {

    private FineImDoraSessionSyncHelper() {
    }

    /**
     * This overload passes a null session name, so it never renames an existing session.
     */
    public static void ensureDoraSession(String sessionId, String doraUserName, String agentId) {
        if (StringUtils.isBlank(doraUserName)) {
            return;
        }
        UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserName(doraUserName.trim());
        ensureDoraSession(sessionId, userAuthority, agentId, null);
    }

    public static void ensureDoraSession(String sessionId,
                                         UserAuthority userAuthority,
                                         String agentId,
                                         String sessionName) {
        // A user authority without a non-blank user id is treated like a missing user.
        if (StringUtils.isBlank(sessionId) || userAuthority == null || StringUtils.isBlank(userAuthority.getUserId())) {
            return;
        }
        try {
            DoraSessionService doraSessionService = ConversationContext.getBean(DoraSessionService.class);
            AgentSession session = doraSessionService.getSession(sessionId.trim(), userAuthority);
            if (session == null) {
                // The trimmed id is used for both lookup and creation, so " s1 " and "s1" resolve
                // to the same session.
                session = doraSessionService.createSession(userAuthority, sessionId.trim(), null);
            }
            if (session == null) {
                return;
            }
            // The agent id is overwritten on every call, and a blank value clears it to null.
            session.setAgentId(StringUtils.trimToNull(agentId));
            // A blank name leaves the stored name unchanged.
            if (StringUtils.isNotBlank(sessionName)) {
                session.setName(sessionName.trim());
            }
            doraSessionService.saveSessionMeta(session);
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().error("Sync IM Dora session failed, sessionId=" + sessionId + ", agentId=" + agentId, ex);
        }
    }
}
