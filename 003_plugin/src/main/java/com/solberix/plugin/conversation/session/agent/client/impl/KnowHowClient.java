/*
 * Posts a JSON request to the URL held in a system property and parses the reply into a list of
 * KnowHowResponse.
 */
package com.solberix.plugin.conversation.session.agent.client.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.session.agent.client.factory.ClientFactory;
import com.solberix.plugin.conversation.session.agent.client.type.ClientType;
import com.solberix.plugin.conversation.session.agent.response.KnowHowResponse;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.HttpRequestUtil;

import java.util.List;

/**
 * 调用 know-how 引擎：把一次知识查询（KnowHowRequestBean 的 JSON）发到系统属性 FINE_KNOW_HOW_URL
 * 配置的地址，返回引擎回答的案例列表
 */
@AutoBind
public class KnowHowClient implements ClientFactory.Client {

    /**
     * The system property holding the endpoint. It is read again on every request.
     */
    public static final String URL_KEY = "FINE_KNOW_HOW_URL";

    @Override
    public ClientType getClientType() {
        return ClientType.KNOW_HOW;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T sendRequest(String requestBody) {
        // No headers are passed here, unlike CozeClient. An unset property gives an empty URL.
        String answer = HttpRequestUtil.post(System.getProperty(URL_KEY, ""), requestBody);
        // The TypeReference keeps the element type, so the list holds KnowHowResponse objects
        // rather than maps. A reply that is not valid JSON surfaces as a RuntimeException from
        // ConversationMapper.
        List<KnowHowResponse> responses = ConversationMapper.readList(answer, new TypeReference<List<KnowHowResponse>>() {
        });
        // An unchecked cast, so callers must ask for a List of KnowHowResponse.
        return (T) responses;
    }
}
