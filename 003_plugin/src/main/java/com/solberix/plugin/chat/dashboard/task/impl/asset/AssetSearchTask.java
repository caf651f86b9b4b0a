/*
 * Interprets the user's query into a QueryIntention, reports the interpretation as a thinking
 * message, and stores it under queryIntention in the task context, where the render task reads it.
 * It also groups the configured dashboard aliases by scenario, lets the interpreter match a
 * scenario against the query, and records that scenario's entry ids on the intention. If no query
 * value is present, nothing is stored and no message is sent.
 */
package com.solberix.plugin.chat.dashboard.task.impl.asset;

import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.api.DashboardSearchingModule;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.utils.CollectionUtils;
import com.fr.cert.token.lang.Collections;
import com.fr.common.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class AssetSearchTask extends AbstractTask {
    private final DashboardSearchingModule searchingModule = ConversationContext.getBean(DashboardSearchingModule.class);
    private final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);

    @Override
    public String getType() {
        return "SEARCH";
    }

    @Override
    public void realExecute(TaskContext context) throws Exception {
        Optional<String> queryOptional = context.getContextValue("query");
        if (queryOptional.isPresent()) {
            String query = queryOptional.get();
            QueryIntention queryIntention = searchingModule.getQueryInterpreter().interpret(query);
            // The message joins the tokens with "、", falling back to the original terms when the
            // interpreter produced no tokens.
            String queryIntentionText = getLocalTextByDefault("Fine-Plugin-ChatBI_Asset_Retrieval_Search_Intention",
                    queryIntention.getQuery(),
                    Strings.join("、", Collections.isEmpty(queryIntention.getTokens()) ? queryIntention.getOriginalTerms() : queryIntention.getTokens()));
            thinking(context, queryIntentionText);
            Map<String, Set<String>> aliasMap = new HashMap<>();
            // Aliases that share a scenario merge their entry ids into one set, so duplicates
            // collapse; for example, ids {a,b} and {b,c} under one scenario give {a,b,c}.
            conversationConfigService.getDashboardAliases().forEach(alias -> aliasMap.computeIfAbsent(alias.getScenario(), i -> new HashSet<>()).addAll(alias.getEntryIds()));
            String matchScenario = searchingModule.getQueryInterpreter().matchScenario(new ArrayList<>(aliasMap.keySet()), query);
            // Match entry ids are set only when a non-empty scenario was matched and it has at
            // least one entry id; otherwise the intention is left as the interpreter returned it.
            if (!Strings.isEmpty(matchScenario) && CollectionUtils.isNotEmpty(aliasMap.get(matchScenario))) {
                queryIntention.setMatchEntryIds(aliasMap.get(matchScenario));
            }
            context.putContextValue("queryIntention", queryIntention);
        }
    }
}
