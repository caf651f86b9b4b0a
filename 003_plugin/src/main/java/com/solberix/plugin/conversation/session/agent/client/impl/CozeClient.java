/*
 * Sends query text as a plain-text POST to the URL held in a system property and returns the
 * engine's reply.
 */
package com.solberix.plugin.conversation.session.agent.client.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.session.agent.client.factory.ClientFactory;
import com.solberix.plugin.conversation.session.agent.client.type.ClientType;
import com.solberix.plugin.conversation.util.HttpRequestUtil;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.MediaType;

import java.nio.charset.StandardCharsets;

/**
 * 调用 coze 联网查询引擎：把查询文本发到系统属性 FINE_COZE_URL 配置的地址，返回引擎回答的文本
 */
@AutoBind
public class CozeClient implements ClientFactory.Client {

    /**
     * The system property holding the endpoint. It is read again on every request.
     */
    public static final String URL_KEY = "FINE_COZE_URL";

    @Override
    public ClientType getClientType() {
        return ClientType.COZE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T sendRequest(String requestBody) {
        HttpHeaders headers = new HttpHeaders();
        // The body is raw query text, not JSON, so the content type is declared as UTF-8 plain
        // text.
        headers.setContentType(new MediaType(MediaType.TEXT_PLAIN, StandardCharsets.UTF_8));
        // When the property is unset, the URL is the empty string. The cast to T is unchecked, so
        // a caller that expects the wrong type fails only where it uses the result.
        return (T) HttpRequestUtil.post(System.getProperty(URL_KEY, ""), requestBody, headers);
    }
}
