/*
 * Builds a subject's word index through a strategy from WordIndexStrategyManager, and picks the
 * matcher that will query it. buildSubjectWordIndex selects a strategy from the schema, index type
 * and specific-subject flag. It times the build, passes the finished index to
 * ConversationMemoryManager.restrictive and returns it. getSubjectWordIndexMatcher wraps a built
 * index in the matcher class for a given WordIndexType.
 */
package com.solberix.plugin.conversation.session.index;

import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.exception.word.WordIndexError;
import com.solberix.plugin.conversation.exception.word.WordIndexHighLoadError;
import com.solberix.plugin.conversation.session.index.matcher.RecommendWordInvertedIndexMatcher;
import com.solberix.plugin.conversation.session.index.matcher.RecommendWordMatcher;
import com.solberix.plugin.conversation.session.index.matcher.RecommendWordPrefixSuffixTrieMatcher;
import com.solberix.plugin.conversation.session.index.matcher.RecommendWordPrefixTrieMatcher;
import com.solberix.plugin.conversation.session.index.matcher.RecommendWordSuffixTrieMatcher;
import com.solberix.plugin.conversation.session.index.strategy.WordIndexBuildStrategy;
import com.solberix.plugin.conversation.session.index.strategy.WordIndexStrategyManager;
import com.solberix.plugin.conversation.session.memory.ConversationMemoryManager;
import com.solberix.plugin.conversation.type.WordIndexType;
import com.fr.log.FineLoggerFactory;

import java.util.List;

@AutoBind
public class FineSubjectWordIndexManager implements SubjectWordIndexManager {
    private final WordIndexStrategyManager wordIndexStrategyManager;
    private final ConversationMemoryManager memoryManager;

    /**
     * Both collaborators are resolved from ConversationContext once, here, and reused for every
     * build instead of being looked up on each call.
     */
    public FineSubjectWordIndexManager() {
        this.wordIndexStrategyManager = ConversationContext.getBean(WordIndexStrategyManager.class);
        this.memoryManager = ConversationContext.getBean(ConversationMemoryManager.class);
    }

    @Override
    public SubjectWordIndexBean buildSubjectWordIndex(SubjectSchemaBean schemaBean, List<TableAliasesDTO> subjectAliases, WordIndexType indexType, boolean isSpecificSubject, List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS) {
        // This line runs outside the try, so a null schemaBean throws a NullPointerException here
        // that is neither logged by this method nor wrapped.
        FineLoggerFactory.getLogger().info("Start building index for subject : " + schemaBean.getSubjectId());
        try {
            WordIndexBuildStrategy wordIndexBuildStrategy = this.wordIndexStrategyManager.getWordIndexBuildAndDegradeStrategy(schemaBean, indexType, isSpecificSubject);
            long start = System.currentTimeMillis();
            SubjectWordIndexBean subjectWordIndexBean = wordIndexBuildStrategy.buildSubjectWordIndex(schemaBean, subjectAliases, preLoadFieldConfigDTOS);
            FineLoggerFactory.getLogger().info("Build word index cost time: " + (System.currentTimeMillis() - start) + " ms");
            // restrictive receives the finished index before it is returned, and anything it
            // throws goes through the same catch blocks as a build failure.
            this.memoryManager.restrictive(subjectWordIndexBean);
            return subjectWordIndexBean;
        } catch (WordIndexHighLoadError wordIndexHighLoadError) {
            FineLoggerFactory.getLogger().error("buildSubjectWordIndex HighLoad exception", wordIndexHighLoadError);
            throw wordIndexHighLoadError;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Failed to build word index", e);
            throw new WordIndexError("Failed to build word index");
        }
    }

    @Override
    public RecommendWordMatcher getSubjectWordIndexMatcher(SubjectWordIndexBean subjectWordIndexBean, WordIndexType indexType) {
        // The matcher follows the indexType argument, not the bean's own getWordIndexType, and a
        // null indexType makes the switch throw a NullPointerException.
        switch (indexType) {
            case PREFIX:
                return new RecommendWordPrefixTrieMatcher(subjectWordIndexBean);
            case SUFFIX:
                return new RecommendWordSuffixTrieMatcher(subjectWordIndexBean);
            case PREFIX_SUFFIX:
                return new RecommendWordPrefixSuffixTrieMatcher(subjectWordIndexBean);
            case INVERTED_INDEX:
                return new RecommendWordInvertedIndexMatcher(subjectWordIndexBean);
        }
        // Any enum value without a case above falls back to the inverted-index matcher.
        return new RecommendWordInvertedIndexMatcher(subjectWordIndexBean);
    }
}
