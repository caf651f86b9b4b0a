package com.solberix.plugin.dora.controller.request;

import lombok.Data;

/**
 * The language as a tag, for example "zh-CN" or "en-US".
 */
@Data
public class UserLanguageRequest {
    private String language;
}
