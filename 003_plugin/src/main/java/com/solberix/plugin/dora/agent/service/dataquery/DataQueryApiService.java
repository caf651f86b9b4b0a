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
 * it, running it and writing history. Every call takes the id of the user it acts for.
 */
public interface DataQueryApiService {

  SchemaBatchResultDTO batchSchema(List<String> subjectIds, String userId);

  SubjectRankResultDTO rankSubjects(String question, List<DataQueryParams.SubjectCandidate> availableSubjects, String userId, String requestId);

  QueryCutResultDTO cutQuery(String userQuestion, String userId, String requestId);

  /**
   * preResolvedDisambiguation holds choices already made for ambiguous words. They are matched
   * against the beans that resolution produces.
   */
  QueryResolveResultDTO resolveQuery(String question, String subjectId, String userId, List<DataQueryParams.KnowledgeParam> knowledge, List<DataQueryParams.PreResolvedChoice> preResolvedDisambiguation, boolean executeQuery, String requestId, Locale locale);

  ExecuteResultDTO execute(String question, String subjectId, String modelId, DataQueryParams.ResolvedQueryParam resolvedQuery, List<DataQueryParams.DisambiguationParam> disambiguation, List<DataQueryParams.MatchedKnowledgeParam> knowledge, String userId, String requestId, String bangId, Locale locale);

  /** Writes one completed chat round to history. */
  HistoryPersistResultDTO persistHistory(String question, String answer, String userId, String requestId, List<Map<String, Object>> charts, Map<String, Object> widgetOptions, String langType);
}
