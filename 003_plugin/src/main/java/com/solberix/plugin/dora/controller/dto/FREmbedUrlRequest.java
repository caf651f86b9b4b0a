/*
 * Request body carrying a connection id, a template path and string parameters.
 */
package com.solberix.plugin.dora.controller.dto;

import lombok.Data;

import java.util.Map;

@Data
public class FREmbedUrlRequest {
    private String frConnId;
    private String templatePath;
    private Map<String, String> parameters;
}
