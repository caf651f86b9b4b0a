package com.solberix.plugin.dora.agent.service.dataquery;

import com.solberix.plugin.dora.agent.service.dto.dataquery.DataQueryParams;
import com.solberix.plugin.dora.agent.service.dto.dataquery.ExecuteResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.MetricCaliberResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.QueryCutResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.QueryResolveResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.SchemaBatchResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.SelectedDatasourceDTO;

import java.util.List;
import java.util.Locale;

/**
 * Data query operations: batch schema lookup, metric caliber, query cutting, query resolution and
 * execution. Every call is scoped by a session id and a user id. Metric caliber, resolution and
 * execution also take a locale.
 */
public interface DataQueryApiService {

    SchemaBatchResultDTO batchSchema(List<String> ids, List<SelectedDatasourceDTO> selectedDatasources, String sessionId, String userId);

    MetricCaliberResultDTO queryMetricCaliber(String query, String metricSetId, String metricId, String sessionId, String userId, Locale locale);

    QueryCutResultDTO cutQuery(String query, String subjectId, String sessionId, String userId);

    QueryResolveResultDTO resolveQuery(String query, String subjectId, String modelId,
                                       List<DataQueryParams.PreResolvedChoice> preResolvedChoices,
                                       String sessionId, String userId, Locale locale);

    ExecuteResultDTO execute(String query, String subjectId,
                             String modelId, DataQueryParams.ResolvedQueryParam resolvedQueryParam,
                             String sessionId, String userId, String queryId, Locale locale);
}
