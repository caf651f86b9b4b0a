/*
 * Declares how relations between subject fields are built, either from a given schema and user
 * authority or with no arguments. It also declares how the related fields forming an analysis
 * scope are looked up from a query sentence, sentence with tokens, field descriptors or a metric
 * id, each returning a list of RelatedFieldInfo.
 */
package com.solberix.plugin.conversation.dc;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.model.sentence.QueryToken;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;

import java.util.List;

public interface DCFieldRelationService {
    void buildSubjectFieldRelation(SubjectSchemaBean schemaBean, UserAuthority userAuthority);

    void buildSubjectFieldRelation();

    List<RelatedFieldInfo> determineAnalysisScope(QuerySentence sentence);

    List<RelatedFieldInfo> determineAnalysisScope(QuerySentence sentence, List<QueryToken> tokens);

    List<RelatedFieldInfo> determineAnalysisScope(List<TableFieldInfo> fieldInfos);

    /**
     * Scope can be resolved from a sentence, chosen tokens, field descriptors or one metric id.
     */
    List<RelatedFieldInfo> determineAnalysisScope(String metricId);
}
