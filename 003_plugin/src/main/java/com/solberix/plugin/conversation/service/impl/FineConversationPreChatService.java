/*
 * Asks a remote pre-chat HTTP service to classify a user's question as a ConversationQueryType.
 * detectQueryType reads the pre-chat config and stops if it is disabled. It then POSTs a
 * PreChatRequestBean built from its arguments to the configured URL, parses the string body into a
 * PreChatResponseBean, and maps its data field onto the enum by name. Every failure path ends in a
 * typed exception and never in a fallback type: a disabled config, transport errors, a non-200
 * code and an unknown name.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.prechat.PreChatConfigBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.ConversationRequestTimeoutException;
import com.solberix.plugin.conversation.exception.PreChatNotEnableException;
import com.solberix.plugin.conversation.exception.PreChatResponseInvalidException;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationPreChatService;
import com.solberix.plugin.conversation.type.ConversationQueryType;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.http.HttpEntity;
import com.fr.third.springframework.http.HttpMethod;
import com.fr.third.springframework.http.ResponseEntity;
import com.fr.third.springframework.http.client.SimpleClientHttpRequestFactory;
import com.fr.third.springframework.web.client.ResourceAccessException;
import com.fr.third.springframework.web.client.RestTemplate;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.jetbrains.annotations.Nullable;

/**
 * 预处理服务
 */
@AutoBind
public class FineConversationPreChatService implements ConversationPreChatService {

    /**
     * Resolved once in the constructor; it supplies the enable flag and target URL that are read
     * on each call.
     */
    private final ConversationConfigService conversationConfigService;

    public FineConversationPreChatService() {
        this.conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
    }

    /**
     * The config is fetched per call, so enabling, disabling or changing the URL takes effect on
     * the next request without rebuilding this service.
     */
    @Override
    public ConversationQueryType detectQueryType(String chatSessionId, QuerySentence sentence, boolean isolatedConversation, boolean preview, String queryType, String chartType) {
        PreChatConfigBean preChatConfig = conversationConfigService.getPreChatConfig();
        if (!preChatConfig.isEnable()) {
            FineLoggerFactory.getLogger().error("Conversation pre process is disabled");
            throw new PreChatNotEnableException();
        }
        // A new request factory and RestTemplate are built on every call. Connecting may take up
        // to 60 s (60000 ms) and reading the reply up to 600 s (600000 ms), so one call can hold
        // the calling thread for as long as ten minutes.
        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        simpleClientHttpRequestFactory.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(60));
        simpleClientHttpRequestFactory.setReadTimeout((int) TimeUnit.SECONDS.toMillis(600));
        RestTemplate restTemplate = new RestTemplate(simpleClientHttpRequestFactory);
        // The caller's chatSessionId travels as the sessionId field, and chartType may be null.
        PreChatRequestBean requestBean = new PreChatRequestBean(sentence, isolatedConversation, preview, queryType, chartType, chatSessionId);
        PreChatResponseBean responseBean = null;
        try {
            // The body is taken as a raw String and parsed with ConversationMapper, so parse
            // failures land in the generic catch below and not in the transport catch.
            ResponseEntity<String> response = restTemplate.exchange(preChatConfig.getUrl(), HttpMethod.POST, new HttpEntity<>(requestBean), String.class);
            String body = response.getBody();
            responseBean = ConversationMapper.read(body, PreChatResponseBean.class);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error("Conversation pre chat service error:", e);
            if (e.getCause() instanceof SocketTimeoutException) {
                throw new ConversationRequestTimeoutException("预处理服务超时，请联系管理员");
            }
            throw new PreChatResponseInvalidException("预处理服务报错，请联系管理员");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Conversation pre chat service error:", e);
            throw new PreChatResponseInvalidException("预处理服务报错，请联系管理员");
        }
        //返回的code不是200，错误处理
        if (responseBean == null || responseBean.getCode() != 200) {
            // When no bean was parsed, the log shows the literal text null; otherwise the bean is
            // serialized back for the log line.
            String responseStr = "null";
            if (responseBean != null) {
                responseStr = ConversationMapper.write(responseBean);
            }
            FineLoggerFactory.getLogger().error("Prechat error, response is :" + responseStr);
            String errorMsg = "";
            // The service's errorMsg is appended after the newline only when it is non-empty, so
            // in every other case the message ends in a bare newline.
            if (responseBean != null && StringUtils.isNotEmpty(responseBean.getErrorMsg())) {
                errorMsg = responseBean.getErrorMsg();
            }
            throw new PreChatResponseInvalidException("预处理服务报错，请联系管理员\n" + errorMsg);
        }
        // data must match an enum constant name exactly, because Enum.valueOf is case-sensitive.
        String newQueryType = responseBean.getData();

        try {
            // A null data raises NullPointerException and an unknown name raises
            // IllegalArgumentException; both are rethrown with the offending value appended to the
            // message.
            return ConversationQueryType.valueOf(newQueryType);
        } catch (Exception e) {
            throw new PreChatResponseInvalidException("预处理服务返回格式有误，请联系管理员\n" + newQueryType);
        }

    }


    /**
     * Request payload that RestTemplate serializes through its message converters; Lombok
     * generates the accessors, both constructors, equals, hashCode and toString.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @EqualsAndHashCode
    @ToString
    private static class PreChatRequestBean {

        private QuerySentence sentence;

        private boolean isolatedConversation;

        private boolean preview;

        private String queryType;

        @Nullable
        private String chartType;

        private String sessionId;

    }

    /**
     * Response shape: code is compared against 200, data carries the query type name, and errorMsg
     * is optional detail that is only used for the error message.
     */
    @Data
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    private static class PreChatResponseBean {

        private int code;

        private String data;
        @Nullable
        private String errorMsg;

    }
}
