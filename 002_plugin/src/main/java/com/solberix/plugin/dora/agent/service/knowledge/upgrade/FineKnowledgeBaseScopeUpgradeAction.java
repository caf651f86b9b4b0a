/*
 * Upgrade step that backfills the scope of stored knowledge bases: each entity with a blank scope
 * is set to "PUBLIC" and saved. Null entries and entities that already have a scope are left
 * alone. getVersion reports the step's version to the upgrade framework, and action logs how many
 * records it changed.
 */
package com.solberix.plugin.dora.agent.service.knowledge.upgrade;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseEntity;
import com.solberix.plugin.conversation.repository.KnowledgeBaseRepo;
import com.solberix.plugin.conversation.upgrade.ConversationUpgradeAction;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersion;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.List;

@AutoBind
public class FineKnowledgeBaseScopeUpgradeAction implements ConversationUpgradeAction {

    private static final String DEFAULT_SCOPE = "PUBLIC";

    private final KnowledgeBaseRepo knowledgeBaseRepo;

    public FineKnowledgeBaseScopeUpgradeAction() {
        this.knowledgeBaseRepo = ConversationContext.getBean(KnowledgeBaseRepo.class);
    }

    @Override
    public ConversationVersion getVersion() {
        return new ConversationVersion("2026", 0, 7, 0);
    }

    @Override
    public void action() {
        try {
            List<KnowledgeBaseEntity> entities = knowledgeBaseRepo.findAll();
            // A null or empty list returns at once, before the count is logged.
            if (entities == null || entities.isEmpty()) {
                return;
            }
            int updatedCount = 0;
            for (KnowledgeBaseEntity entity : entities) {
                // StringUtils.isBlank treats null, empty and whitespace-only scopes alike, so all
                // three get the default.
                if (entity == null || !StringUtils.isBlank(entity.getScope())) {
                    continue;
                }
                entity.setScope(DEFAULT_SCOPE);
                knowledgeBaseRepo.save(entity);
                updatedCount++;
            }
            FineLoggerFactory.getLogger().info("[KnowledgeBaseScopeUpgrade] backfilled scope for {} knowledge bases", updatedCount);
        } catch (Exception e) {
            // Any failure is logged and then rethrown wrapped in a RuntimeException, so the
            // upgrade run sees it instead of it being swallowed.
            FineLoggerFactory.getLogger().error("[KnowledgeBaseScopeUpgrade] upgrade failed", e);
            throw new RuntimeException(e);
        }
    }
}
