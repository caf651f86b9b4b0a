package com.solberix.plugin.dora.controller.request.monitor;

import java.util.List;
import lombok.Data;

@Data
public class QuerySqlListRequest {

    private List<Object> queryId;
}
