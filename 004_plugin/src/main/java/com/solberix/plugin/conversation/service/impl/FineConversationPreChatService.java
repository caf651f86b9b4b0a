/*
 * Asks a configured HTTP pre-processing service which ConversationQueryType a sentence belongs to.
 * detectQueryType reads the pre-chat config, refuses when it is disabled, and POSTs a
 * PreChatRequestBean to the configured URL. The body is then parsed into a PreChatResponseBean and
 * its data field is mapped to the enum when the body's code is 200. A socket timeout becomes
 * ConversationRequestTimeoutException; every other failure becomes PreChatResponseInvalidException
 * with a fixed message, sometimes followed by detail.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.plugin.conversation.bean.prechat.PreChatConfigBean;
import com.solberix.plugin.conversation.chat.ConversationQueryType;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.ConversationRequestTimeoutException;
import com.solberix.plugin.conversation.exception.PreChatNotEnableException;
import com.solberix.plugin.conversation.exception.PreChatResponseInvalidException;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationPreChatService;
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
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineConversationPreChatService implements ConversationPreChatService {
    
    private final ConversationConfigService conversationConfigService;
    
    public FineConversationPreChatService() {
        this.conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
    }
    
    @Override
    public ConversationQueryType detectQueryType(String chatSessionId, QuerySentence sentence, boolean isolatedConversation, boolean preview, String queryType, String chartType) {
        // The config is fetched on every call rather than held in a field.
        PreChatConfigBean preChatConfig = conversationConfigService.getPreChatConfig();
        if (!preChatConfig.isEnable()) {
            FineLoggerFactory.getLogger().error("Conversation pre process is disabled");
            throw new PreChatNotEnableException();
        }
        
        // A new factory and RestTemplate are built per call: connect timeout 60 s is 60000 ms and
        // read timeout 600 s is 600000 ms, both well inside int range for the cast.
        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        simpleClientHttpRequestFactory.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(60));
        simpleClientHttpRequestFactory.setReadTimeout((int) TimeUnit.SECONDS.toMillis(600));
        RestTemplate restTemplate = new RestTemplate(simpleClientHttpRequestFactory);
        
        PreChatRequestBean requestBean = new PreChatRequestBean(sentence, isolatedConversation, preview, queryType, chartType, chatSessionId);
        
        PreChatResponseBean responseBean;
        
        try {
            // The body is read as a raw String and parsed separately, so a malformed body fails in
            // ConversationMapper.read and lands in the generic catch below.
            ResponseEntity<String> response = restTemplate.exchange(preChatConfig.getUrl(), HttpMethod.POST, new HttpEntity<>(requestBean), String.class);
            String body = response.getBody();
            
            responseBean = ConversationMapper.read(body, PreChatResponseBean.class);
            
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error("Conversation pre chat service error:", e);
            // Only a SocketTimeoutException cause, as thrown for a connect or read timeout, maps
            // to the timeout exception; other access failures such as a refused connection fall
            // through to the invalid-response exception.
            if (e.getCause() instanceof SocketTimeoutException) {
                throw new ConversationRequestTimeoutException("预处理服务超时，请联系管理员");
            }
            
            throw new PreChatResponseInvalidException("预处理服务报错，请联系管理员");
            
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Conversation pre chat service error:", e);
            
            throw new PreChatResponseInvalidException("预处理服务报错，请联系管理员");
        }
        
        // The 200 checked here is the code field inside the body, not the HTTP status.
        if (responseBean != null && responseBean.getCode() == 200) {
            String newQueryType = responseBean.getData();
            
            try {
                // valueOf requires an exact, case-sensitive constant name; a null data value
                // throws too, and both cases are caught and reported with the raw value appended.
                return ConversationQueryType.valueOf(newQueryType);
            } catch (Exception e) {
                throw new PreChatResponseInvalidException("预处理服务返回格式有误，请联系管理员\n" + newQueryType);
            }
        }
        
        // A null bean is logged as the text "null"; otherwise the bean is re-serialized so the log
        // shows its code, data and errorMsg.
        String responseStr = responseBean == null ? "null" : ConversationMapper.write(responseBean);
        
        FineLoggerFactory.getLogger().error("Prechat error, response is :" + responseStr);
        
        // The error detail is appended only when errorMsg is non-empty; otherwise the message ends
        // with a bare newline.
        String errorMsg = responseBean != null && StringUtils.isNotEmpty(responseBean.getErrorMsg()) ? responseBean.getErrorMsg() : "";
        throw new PreChatResponseInvalidException("预处理服务报错，请联系管理员\n" + errorMsg);
    }
    
    /**
     * Lombok's all-args constructor takes fields in declaration order (sentence,
     * isolatedConversation, preview, queryType, chartType, sessionId), so reordering these fields
     * changes which argument at the call site fills which field.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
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
     * The no-args constructor and setters let ConversationMapper build the bean; an absent code
     * stays 0 and fails the 200 check.
     */
    @Data
    @NoArgsConstructor
    private static class PreChatResponseBean {
        private int code;
        private String data;
        @Nullable
        private String errorMsg;
    }
    
}
