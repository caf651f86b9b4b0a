/*
 * Resolves the user's locale from an agent context, a skill context or a session. It returns
 * Locale.CHINA whenever any link in that chain, or the stored locale itself, is null.
 */
package com.solberix.plugin.dora.agent.core.i18n;

import com.solberix.plugin.dora.agent.core.session.AgentContext;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.SkillContext;

import java.util.Locale;

/**
 * Agent locale helper.
 *
 * <p>Resolves the user locale from the {@link AgentSession}, falling back to {@link Locale#CHINA}.
 */
public final class AgentLocaleUtils {
    private AgentLocaleUtils() {
    }

    public static Locale resolveLocale(AgentContext agentContext) {
        if (agentContext == null || agentContext.getSession() == null) {
            return Locale.CHINA;
        }
        return resolveLocale(agentContext.getSession());
    }

    /**
     * This goes straight to the session overload rather than the AgentContext one, so a null
     * session still ends in the CHINA fallback below.
     */
    public static Locale resolveLocale(SkillContext context) {
        if (context == null || context.getAgentContext() == null) {
            return Locale.CHINA;
        }
        return resolveLocale(context.getAgentContext().getSession());
    }

    public static Locale resolveLocale(AgentSession session) {
        if (session == null || session.getUserLocale() == null) {
            return Locale.CHINA;
        }
        return session.getUserLocale();
    }

}
