package com.solberix.plugin.dora.controller.request;

import lombok.Data;

/**
 * Query parameters of the OpenClaw key list.
 */
@Data
public class OpenClawKeyQueryRequest {
    private Integer page;
    private Integer pageSize;
    private String keyword;
    private String sortField;
    private String sortOrder;
}
