/*
 * Plain Lombok bean for one external agent; the all-args constructor takes id, name, avatar,
 * provider, apiUrl, apiToken and botId, in that order.
 */
package com.solberix.plugin.conversation.bean.agent;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个外部智能体的配置：提供方（coze、fastgpt 等）、名称、头像、接口地址、令牌和机器人 id
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentConfigItem {
    private String id;
    private String name;
    /**
     * 头像内容；保存后为 "file:" 加 id 的引用
     */
    private String avatar;
    private String provider;
    /**
     * 为空时用提供方的默认地址
     */
    private String apiUrl;
    private String apiToken;
    private String botId;
}
