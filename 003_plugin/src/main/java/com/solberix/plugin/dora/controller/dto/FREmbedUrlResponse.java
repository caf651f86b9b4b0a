/*
 * Response body holding one embed URL; the static of method builds it in a single call.
 */
package com.solberix.plugin.dora.controller.dto;

import lombok.Data;

@Data
public class FREmbedUrlResponse {
    private String embedUrl;

    public static FREmbedUrlResponse of(String embedUrl) {
        FREmbedUrlResponse resp = new FREmbedUrlResponse();
        resp.setEmbedUrl(embedUrl);
        return resp;
    }
}
