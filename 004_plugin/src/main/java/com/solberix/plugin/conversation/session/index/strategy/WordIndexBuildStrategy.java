/*
 * Contract for turning a subject schema, its table and field aliases and its per-field preload
 * settings into one SubjectWordIndexBean.
 */
package com.solberix.plugin.conversation.session.index.strategy;

import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;

import java.util.List;

public interface WordIndexBuildStrategy {

    SubjectWordIndexBean buildSubjectWordIndex(SubjectSchemaBean schemaBean, List<TableAliasesDTO> subjectAliases, List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS);
}
