/*
 * Request body carrying query text, subject and model ids and prior resolution results; Lombok
 * @Data generates getters, setters, equals, hashCode and toString.
 */
package com.solberix.plugin.dora.controller.request.dataquery;

import com.solberix.plugin.dora.agent.service.dto.dataquery.DataQueryParams;
import lombok.Data;

import java.util.List;

/** 合并执行：NL2Intent + FetchData。 */
@Data
public class ExecuteRequest {

  private String query;
  private String subjectId;
  private String modelId;

  /**
   * Same fields as NL2IntentRequest, minus quotedContent.
   */
  private DataQueryParams.ResolvedQueryParam resolvedQuery;
  private List<DataQueryParams.DisambiguationParam> disambiguation;
  private List<DataQueryParams.MatchedKnowledgeParam> matchedKnowledge;
}
