/*
 * Request body with query text, subject and model ids, knowledge entries and pre-resolved choices.
 */
package com.solberix.plugin.dora.controller.request.dataquery;

import com.solberix.plugin.dora.agent.service.dto.dataquery.DataQueryParams;
import lombok.Data;

import java.util.List;

/** query-resolve 接口请求。 */
@Data
public class QueryResolveRequest {
  private String query;
  private String subjectId;
  private String modelId;
  private List<DataQueryParams.KnowledgeParam> knowledge;
  private List<DataQueryParams.PreResolvedChoice> preResolvedChoices;
  /**
   * Primitive, so it defaults to false when unset, while the other fields default to null.
   */
  private boolean skipDisambiguation;
}
