/*
 * Turns a list of knowledge space ids into plain text chunks. Ids are trimmed and de-duplicated in
 * first-seen order. For each space, instructions from active or status-less rules are appended
 * first, then each file's extracted text. Every text is cut into pieces of at most 4000
 * characters. A loading failure in one space is logged and skipped, so the other spaces still
 * contribute. The hub service comes from the conversation context by default, or is passed through
 * the package-private constructor.
 */
package com.solberix.plugin.dora.agent.service.knowledge.bridge.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.KnowledegeBaseRuleBean;
import com.solberix.plugin.dora.agent.bean.KnowledgeBaseFileBean;
import com.solberix.plugin.dora.agent.bean.enums.BusinessRuleStatus;
import com.solberix.plugin.dora.agent.service.knowledge.bridge.KnowledgeBridgePayloadAssembler;
import com.solberix.plugin.dora.agent.service.knowledge.hub.KnowledgeHubService;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@AutoBind
public class FineKnowledgeBridgePayloadAssembler implements KnowledgeBridgePayloadAssembler {

    /**
     * Maximum chunk length in UTF-16 chars; a 9000-char text becomes chunks of 4000, 4000 and
     * 1000.
     */
    private static final int TEXT_CHUNK_SIZE = 4000;

    private final KnowledgeHubService knowledgeHubService;

    public FineKnowledgeBridgePayloadAssembler() {
        // Looks up the hub service once, when the assembler is constructed, and keeps it for later
        // calls.
        this(ConversationContext.getBean(KnowledgeHubService.class));
    }

    FineKnowledgeBridgePayloadAssembler(KnowledgeHubService knowledgeHubService) {
        this.knowledgeHubService = knowledgeHubService;
    }

    @Override
    public List<String> buildKnowledgeTexts(List<String> knowledgeSpaceIds) {
        if (knowledgeSpaceIds == null || knowledgeSpaceIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> texts = new ArrayList<>();
        Set<String> normalizedIds = normalizeSpaceIds(knowledgeSpaceIds);
        // Output order goes space by space, in first-seen order; within a space, all rule chunks
        // come before all file chunks.
        for (String spaceId : normalizedIds) {
            appendRuleTexts(texts, spaceId);
            appendFileTexts(texts, spaceId);
        }

        // The logged space count is the raw input size, including blank and duplicate ids, not the
        // number of spaces actually processed.
        FineLoggerFactory.getLogger().info(
                "Built {} knowledge text chunks from {} spaces",
                texts.size(),
                knowledgeSpaceIds.size());
        return texts;
    }

    /**
     * LinkedHashSet drops duplicates while keeping first-seen order, so [" a", "a", "", "b"]
     * becomes [a, b].
     */
    private Set<String> normalizeSpaceIds(List<String> knowledgeSpaceIds) {
        Set<String> ids = new LinkedHashSet<>();
        for (String spaceId : knowledgeSpaceIds) {
            if (StringUtils.isNotBlank(spaceId)) {
                ids.add(spaceId.trim());
            }
        }
        return ids;
    }

    private void appendRuleTexts(List<String> texts, String spaceId) {
        // Any exception, including one from iterating a null rule list, is logged and ends only
        // this space's rules. Chunks already appended stay in the list.
        try {
            for (KnowledegeBaseRuleBean rule : knowledgeHubService.getRules(spaceId)) {
                if (rule == null) {
                    continue;
                }
                // A rule with no status is treated as active; a rule with any other status is left
                // out.
                if (rule.getStatus() == null || rule.getStatus() == BusinessRuleStatus.ACTIVE) {
                    appendChunks(texts, rule.getInstruction());
                }
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load knowledge rules failed, spaceId={}", spaceId, e);
        }
    }

    private void appendFileTexts(List<String> texts, String spaceId) {
        try {
            for (KnowledgeBaseFileBean file : knowledgeHubService.getFiles(spaceId)) {
                if (file == null) {
                    continue;
                }
                appendChunks(texts, file.getExtractedText());
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load knowledge files failed, spaceId={}", spaceId, e);
        }
    }

    /**
     * Blank text adds nothing. Otherwise the trimmed text is split into consecutive
     * TEXT_CHUNK_SIZE slices, with the last slice holding the remainder.
     */
    private void appendChunks(List<String> texts, String text) {
        if (StringUtils.isBlank(text)) {
            return;
        }

        String trimmed = text.trim();
        int start = 0;
        while (start < trimmed.length()) {
            // Math.min caps the last slice at the end of the text, so a 4001-char text yields one
            // chunk of 4000 and one of 1.
            int end = Math.min(start + TEXT_CHUNK_SIZE, trimmed.length());
            texts.add(trimmed.substring(start, end));
            start = end;
        }
    }
}
