/*
 * Request body naming subject and model, plus a dsl string, an intention type and a typed
 * intention list; every field starts null.
 */
package com.solberix.plugin.dora.controller.request.dataquery;

import com.solberix.plugin.dora.agent.service.dto.dataquery.DataQueryParams;
import lombok.Data;

import java.util.List;

/** FetchData：根据意图执行模型取数。 */
@Data
public class FetchDataRequest {

  private String subjectId;
  private String modelId;
  private String dsl;
  private String intentionType;
  private List<DataQueryParams.IntentionParam> intentions;
  private DataQueryParams.ResolvedQueryParam resolvedQuery;
}
