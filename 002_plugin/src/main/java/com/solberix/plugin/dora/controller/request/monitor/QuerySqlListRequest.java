package com.solberix.plugin.dora.controller.request.monitor;

import lombok.Data;

/**
 * Asks for the SQL a query ran.
 */
@Data
public class QuerySqlListRequest {

    private String queryId;
}
