/*
 * Fills a DataQueryContext in one static pass from the query text, the skill's own datasources and
 * knowledge space ids, and what the agent context carries at run time. The skill supplies
 * datasources, derived schemas and knowledge space ids. The optional AgentContext supplies the
 * session, the conversation session, the locale and the quoted content. When the agent context is
 * absent these fall back to null, the MCP user context, Locale.CHINA or an empty bean.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.chat.AIQuotedContentBean;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.core.i18n.AgentLocaleUtils;
import com.solberix.plugin.dora.agent.core.mcp.McpUserContext;
import com.solberix.plugin.dora.agent.core.session.AgentContext;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.service.conversation.tool.SchemaAdapter;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class DataQueryContextLoader {

    private DataQueryContextLoader() {
    }

    public static void load(DataQueryContext ctx, String query, SkillContext skillCtx, DataQuerySkill skill) {
        ctx.setUserQuery(query);
        // The original query is set only when none is stored yet, so a later load with a rewritten
        // query keeps the first one; loading "sales" and then "sales by region" keeps "sales".
        if (ctx.getOriginalUserQuery() == null || ctx.getOriginalUserQuery().isEmpty()) {
            ctx.setOriginalUserQuery(query);
        }

        List<DatasourceBean> datasources = skill.getDatasources();
        if (datasources != null && !datasources.isEmpty()) {
            ctx.setDatasources(datasources);
            // Schemas are derived only when datasources exist.
            ctx.setSchemas(SchemaAdapter.toSubjectSchemas(datasources));
        } else {
            // With no datasources an empty list is stored rather than null, and schemas are not
            // touched in this branch.
            ctx.setDatasources(Collections.emptyList());
        }

        ctx.setKnowledgeSpaceIds(skill.getKnowledgeSpaceIds());

        AgentContext agentCtx = skillCtx.getAgentContext();
        AgentSession session = agentCtx != null ? agentCtx.getSession() : null;

        ConversationChatSession chatSession = agentCtx != null ?
                (ConversationChatSession) agentCtx.getRuntimeContext("conversationSession") : null;
        ctx.setConversationSession(chatSession);

        Locale locale = agentCtx != null ? AgentLocaleUtils.resolveLocale(agentCtx) : null;
        ctx.setLocale(locale != null ? locale : Locale.CHINA);

        // Authority comes from the agent session when there is one; without a session it falls
        // back to McpUserContext.get().
        UserAuthority userAuthority = session != null ? session.getUserAuthority() : McpUserContext.get();
        ctx.setUserAuthority(userAuthority);

        AIQuotedContentBean quoted = agentCtx != null ?
                (AIQuotedContentBean) agentCtx.getRuntimeContext("aiQuotedContentBean") : null;
        // A missing quoted-content entry is replaced with a fresh empty bean, so the stored value
        // is never null.
        ctx.setAiQuotedContentBean(quoted != null ? quoted : new AIQuotedContentBean());

        // The logged count is 0 when the skill returned null.
        FineLoggerFactory.getLogger().info("[DataQueryContextLoader] Context loaded, datasources={}, query={}",
                datasources != null ? datasources.size() : 0, query);
    }
}
