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
 * execution. Every call is scoped by a session id and a user id. Resolution and execution also
 * take a tenant id and a locale.
 */
public interface DataQueryApiService {

    SchemaBatchResultDTO batchSchema(List<String> ids, List<SelectedDatasourceDTO> selectedDatasources, String sessionId, String userId);

    MetricCaliberResultDTO queryMetricCaliber(String sessionId, String datasourceId, String metricFieldId, String userId, String tenantId, Locale locale);

    QueryCutResultDTO cutQuery(String sessionId, String datasourceId, String query, String userId);

    QueryResolveResultDTO resolveQuery(String sessionId, String datasourceId, String query,
                                       List<DataQueryParams.PreResolvedChoice> preResolvedChoices,
                                       String userId, String tenantId, Locale locale);

    ExecuteResultDTO execute(String sessionId, String datasourceId,
                             String queryId, DataQueryParams.ResolvedQueryParam resolvedQueryParam,
                             String userId, String tenantId, String query, Locale locale);
}
