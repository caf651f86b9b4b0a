package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class UserMemorySummariesUpdateRequest {

    private String user;

    private String history;
}
