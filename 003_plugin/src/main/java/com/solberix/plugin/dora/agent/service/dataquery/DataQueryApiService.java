package com.solberix.plugin.dora.agent.service.dataquery;

import com.solberix.plugin.dora.agent.service.dto.dataquery.DataQueryParams;
import com.solberix.plugin.dora.agent.service.dto.dataquery.ExecuteResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.HistoryPersistResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.QueryCutResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.QueryResolveResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.SchemaBatchResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.SubjectRankResultDTO;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Steps of the data query flow: loading schemas, ranking subjects, cutting a question, resolving
 * it, running it and writing history. Every call but batchSchema takes the session id it acts in.
 */
public interface DataQueryApiService {

  SchemaBatchResultDTO batchSchema(List<String> datasourceIds, String userId);

  SubjectRankResultDTO rankSubjects(String query, List<DataQueryParams.SubjectCandidate> subjects, String sessionId, String locale);

  QueryCutResultDTO cutQuery(String query, String subjectId, String sessionId, String userId);

  /**
   * preResolvedChoices holds choices already made for ambiguous words. They are matched
   * against the beans that resolution produces.
   */
  QueryResolveResultDTO resolveQuery(String query, String subjectId, String modelId, List<DataQueryParams.KnowledgeParam> knowledge, List<DataQueryParams.PreResolvedChoice> preResolvedChoices, boolean skipDisambiguation, String sessionId, String userId, Locale locale);

  ExecuteResultDTO execute(String query, String subjectId, String modelId, DataQueryParams.ResolvedQueryParam resolvedQuery, List<DataQueryParams.DisambiguationParam> disambiguation, List<DataQueryParams.MatchedKnowledgeParam> matchedKnowledge, String sessionId, String userId, String queryId, Locale locale);

  /** Writes one completed chat round to history. */
  HistoryPersistResultDTO persistHistory(String subjectId, String query, String dsl, String intentionType, List<Map<String, Object>> disambiguation, Map<String, Object> fetchResult, String sessionId);
}
