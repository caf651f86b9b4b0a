package com.solberix.plugin.dora.controller.request.datacenter;

import java.util.List;
import lombok.Data;

@Data
public class AddDashboardRequest {

    private List<AddDashboardRequest.DashboardEntry> entries;

    private String scope;

    private String parentId;
}
