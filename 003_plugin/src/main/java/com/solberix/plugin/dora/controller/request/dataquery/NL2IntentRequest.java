/*
 * Request body with query text, subject and model ids and optional prior resolution results;
 * Lombok @Data supplies the accessors.
 */
package com.solberix.plugin.dora.controller.request.dataquery;

import com.solberix.plugin.dora.agent.service.dto.dataquery.DataQueryParams;
import lombok.Data;

import java.util.List;
import java.util.Map;

/** NL2Intent：自然语言生成意图。 */
@Data
public class NL2IntentRequest {

  private String query;
  private String subjectId;
  private String modelId;

  private DataQueryParams.ResolvedQueryParam resolvedQuery;
  private List<DataQueryParams.DisambiguationParam> disambiguation;
  private List<DataQueryParams.MatchedKnowledgeParam> matchedKnowledge;
  /**
   * An untyped map, unlike the DataQueryParams-typed fields above; ExecuteRequest has no such
   * field.
   */
  private Map<String, Object> quotedContent;
}
