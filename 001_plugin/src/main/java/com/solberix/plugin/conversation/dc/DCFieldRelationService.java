package com.solberix.plugin.conversation.dc;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.model.sentence.QueryToken;

import java.util.List;

/**
 * The determineAnalysisScope overloads accept a sentence, a sentence with tokens, field infos or a
 * metric id, and each returns a list of RelatedFieldInfo.
 */
public interface DCFieldRelationService {

    void buildSubjectFieldRelation(SubjectSchemaBean schemaBean, UserAuthority userAuthority);

    void buildSubjectFieldRelation();

    List<RelatedFieldInfo> determineAnalysisScope(QuerySentence sentence);

    List<RelatedFieldInfo> determineAnalysisScope(QuerySentence sentence, List<QueryToken> externalTokens);

    List<RelatedFieldInfo> determineAnalysisScope(List<TableFieldInfo> fieldInfo);

    List<RelatedFieldInfo> determineAnalysisScope(String metricId);

}
