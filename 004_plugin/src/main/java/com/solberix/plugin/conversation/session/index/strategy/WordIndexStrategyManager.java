/*
 * Chooses the build strategy for a subject from a requested index type and whether the subject was
 * specifically chosen.
 */
package com.solberix.plugin.conversation.session.index.strategy;

import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.type.WordIndexType;

public interface WordIndexStrategyManager {

    WordIndexBuildStrategy getWordIndexBuildAndDegradeStrategy(SubjectSchemaBean subjectSchemaBean, WordIndexType strategyType,boolean isSpecificSubject);
}
