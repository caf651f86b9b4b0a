/*
 * Fills a DataQueryContext for one query from the skill's bound datasources and the agent runtime:
 * query text, datasources and their schemas, chat session, locale, user authority and quoted
 * content. Values come from the skill or from SkillContext's AgentContext. When that AgentContext
 * is null, the chat session becomes null, quoted content becomes an empty bean, the locale becomes
 * Locale.CHINA, and authority comes from McpUserContext.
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

/**
 * DataQuery Agent 上下文加载器。
 *
 * <p>数据来源：
 * <ol>
 *   <li>Skill 绑定的静态数据源：skill.getDatasources()</li>
 *   <li>为空时：数据源置为空列表</li>
 * </ol>
 */
public final class DataQueryContextLoader {

    private DataQueryContextLoader() {}

    public static void load(DataQueryContext ctx, String query, SkillContext skillCtx, DataQuerySkill skill) {
        ctx.setUserQuery(query);
        // The original query is set only while it is still empty. Repeated loads into the same
        // context therefore replace the current query but keep the first one.
        if (ctx.getOriginalUserQuery() == null || ctx.getOriginalUserQuery().isEmpty()) {
            ctx.setOriginalUserQuery(query);
        }

        // ── 数据源加载（Skill 静态绑定）───
        List<DatasourceBean> datasources = skill.getDatasources();

        // Schemas are built only for a non-empty list. The else branch never calls setSchemas, so
        // any schemas already on the context stay.
        if (datasources != null && !datasources.isEmpty()) {
            ctx.setDatasources(datasources);
            ctx.setSchemas(SchemaAdapter.toSubjectSchemas(datasources));
        } else {
            // 无 Skill 绑定数据源：不加载 schema，数据源置为空列表
            ctx.setDatasources(Collections.emptyList());
        }

        // ── 会话 ──────────────────────────────────────────────────────────────────
        AgentContext agentCtx = skillCtx.getAgentContext();
        AgentSession session  = agentCtx != null ? agentCtx.getSession() : null;

        // The cast throws ClassCastException if the runtime value under this key has another type.
        // A missing value gives null.
        ConversationChatSession chatSession = agentCtx != null
                ? (ConversationChatSession) agentCtx.getRuntimeContext("conversationSession") : null;
        ctx.setConversationSession(chatSession);

        // ── Locale ────────────────────────────────────────────────────────────────
        Locale locale = agentCtx != null ? AgentLocaleUtils.resolveLocale(agentCtx) : null;
        ctx.setLocale(locale != null ? locale : Locale.CHINA);

        // ── 用户权限 ──────────────────────────────────────────────────────────────
        UserAuthority userAuthority = session != null ? session.getUserAuthority() : McpUserContext.get();
        ctx.setUserAuthority(userAuthority);

        // ── AI 引用内容：从 AgentContext 取；无则给空 bean ──
        AIQuotedContentBean quoted = agentCtx != null
                ? (AIQuotedContentBean) agentCtx.getRuntimeContext("aiQuotedContentBean") : null;
        ctx.setAiQuotedContentBean(quoted != null ? quoted : new AIQuotedContentBean());

        FineLoggerFactory.getLogger().info(
                "[DataQueryContextLoader] Context loaded, datasources={}, query={}",
                datasources != null ? datasources.size() : 0, query);
    }
}
