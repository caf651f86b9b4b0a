/*
 * Declares the Teams webhook proxy. The bot key, the Authorization value and the raw body go in,
 * and the forwarded service's status, content type and body bytes come back in a ProxyResponse for
 * the caller to write out.
 */
package com.solberix.plugin.conversation.service;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 转发 Teams 机器人的 webhook 消息：按 botKey 找到机器人配置，把消息转给处理它的服务，再把响应原样返回
 */
public interface TeamsWebhookProxyService {

    ProxyResponse proxyMessage(String botKey, String authorization, String requestBody, HttpServletRequest request);

    /**
     * 转发得到的响应：状态码、内容类型和响应体
     */
    @Data
    @AllArgsConstructor
    class ProxyResponse {
        private int statusCode;
        private String contentType;
        private byte[] body;
    }
}
