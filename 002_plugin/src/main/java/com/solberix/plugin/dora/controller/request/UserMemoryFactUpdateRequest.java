package com.solberix.plugin.dora.controller.request;

import lombok.Data;

/**
 * Body of changing a remembered fact.
 */
@Data
public class UserMemoryFactUpdateRequest {

    private String content;
    private String category;
    private Double confidence;
}
