/*
 * Carries the AI service address as separate host, port and deployment-type values, with Lombok
 * accessors and both constructors.
 */
package com.solberix.plugin.copilot.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 智能服务地址：主机、端口和部署类型（private 或 public）
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AICloudUrlBean {
    private String host;
    private int port;
    private String cloudType;
}
