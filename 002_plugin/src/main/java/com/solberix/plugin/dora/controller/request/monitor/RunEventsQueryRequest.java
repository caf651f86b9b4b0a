package com.solberix.plugin.dora.controller.request.monitor;

import lombok.Data;

/**
 * Asks for the run events of a query.
 */
@Data
public class RunEventsQueryRequest {

    private String queryId;
}
