/*
 * Connection settings for one model configuration: endpoint, API version and key, plus its name.
 */
package com.solberix.plugin.dora.agent.service.dto.chat;

import lombok.Data;

/**
 * OpenClaw 大模型配置视图，protocol 为协议枚举的名称。
 */
@Data
public class OpenClawLlmConfigDTO {
    private String id;
    private String protocol;
    private String name;
    private String apiKey;
    private String endPoint;
    private String apiVersion;
}
