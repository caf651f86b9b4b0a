/*
 * Request body for persisting a query with its dsl and results; disambiguation and fetchResult are
 * untyped maps rather than DataQueryParams types.
 */
package com.solberix.plugin.dora.controller.request.dataquery;

import lombok.Data;

import java.util.List;
import java.util.Map;

/** history/persist：存库请求。 */
@Data
public class HistoryPersistRequest {

  private String subjectId;
  private String query;
  private String dsl;
  private String intentionType;
  private List<Map<String, Object>> disambiguation;
  private Map<String, Object> fetchResult;
}
