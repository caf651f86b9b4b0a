package com.solberix.plugin.dora.controller.request;

import lombok.Data;

/**
 * Body of adding a remembered fact.
 */
@Data
public class UserMemoryFactCreateRequest {

    private String content;
    private String category;
    private Double confidence;
}
