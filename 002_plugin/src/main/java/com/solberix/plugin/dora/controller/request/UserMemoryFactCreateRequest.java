package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class UserMemoryFactCreateRequest {

    private String content;

    private String category;

    private String confidence;
}
