/*
 * Contract for two steps: building a subject's word index from its schema, table aliases and
 * preload field settings, then getting a RecommendWordMatcher that queries a built index for a
 * given WordIndexType.
 */
package com.solberix.plugin.conversation.session.index;

import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.session.index.matcher.RecommendWordMatcher;
import com.solberix.plugin.conversation.type.WordIndexType;

import java.util.List;

public interface SubjectWordIndexManager {
    SubjectWordIndexBean buildSubjectWordIndex(SubjectSchemaBean schemaBean, List<TableAliasesDTO> subjectAliases, WordIndexType indexType, boolean isSpecificSubject, List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS);

    RecommendWordMatcher getSubjectWordIndexMatcher(SubjectWordIndexBean subjectWordIndexBean, WordIndexType indexType);
}
