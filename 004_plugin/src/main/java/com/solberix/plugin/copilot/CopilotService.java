/*
 * Sends copilot requests to a remote language-model service over HTTP and wraps the JSON replies.
 * Both execute overloads resolve a base URL through getBaseUrl, POST a JSON body made by
 * CopilotUtils.write to "<base>/copilot/<assistant>/execute/<task>", and hand the parsed body to
 * CopilotServiceResponse. alive sends a GET to "<base>/alive" as a health check. The first
 * overload builds the request itself from loose arguments through the nested RequestBean and
 * LLMConfigBean, while the second sends a prepared CopilotRequestBean. Each call creates its own
 * RestTemplate and headers, so the singleton keeps no per-request state between calls.
 */
package com.solberix.plugin.copilot;

import com.solberix.plugin.copilot.bean.AICloudUrlBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.plugin.copilot.bean.CopilotRequestBean;
import com.fr.json.JSON;
import com.fr.json.JSONFactory;
import com.fr.json.JSONObject;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.http.HttpEntity;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.HttpMethod;
import com.fr.third.springframework.http.MediaType;
import com.fr.third.springframework.http.client.SimpleClientHttpRequestFactory;
import com.fr.third.springframework.web.client.RestTemplate;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Singleton reached through getInstance; with the constructor private, INSTANCE is the only
 * instance this class creates.
 */
public class CopilotService {
    private static final CopilotService INSTANCE = new CopilotService();
    /**
     * 360 seconds converted to milliseconds, giving 360000, which fits in an int;
     * createRestTemplate uses it for both the connect and the read timeout.
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(360);

    /**
     * Base URL used for public clouds and for endpoints with no host and port configured;
     * getBaseUrl returns it unchanged, so it already ends in "/v1" like the built URLs.
     */
    public static final String DEFAULT_URL = "http://203.0.113.10:7666/v1";

    private CopilotService() {
    }

    public static CopilotService getInstance() {
        return INSTANCE;
    }

    /**
     * Builds the request from loose arguments, sends it and wraps the reply. Unlike alive,
     * exceptions from the HTTP call or the JSON handling reach the caller. aiCloudUrlBean and
     * copilotLLMConfigBean are dereferenced without checks, and parameters is written to, so it
     * must be a mutable map.
     */
    public CopilotServiceResponse execute(String assistant, String task, CopilotLLMConfigBean copilotLLMConfigBean, Map<String, Object> parameters,
                                          String appId, String userId, String sessionId,
                                          String executionGroupId, String messageId, String question,
                                          AICloudUrlBean aiCloudUrlBean) {
        HttpHeaders headers = createHttpHeader();

        // The model settings travel inside the parameters under "llm_config": the type comes from
        // the cloud URL config and the other values from the LLM config.
        LLMConfigBean llmConfigBean = new LLMConfigBean();
        llmConfigBean.setType(aiCloudUrlBean.getCloudType());
        llmConfigBean.setParams(copilotLLMConfigBean.getParams());
        llmConfigBean.setApiKey(copilotLLMConfigBean.getApiKey());
        // For cloud type "private" the model name is sent as an empty string. Any other type,
        // including null, keeps the configured name.
        llmConfigBean.setModelName(Objects.equals(aiCloudUrlBean.getCloudType(), "private") ? "" : copilotLLMConfigBean.getModelName());

        // Writes into the caller's map, so the caller sees the "llm_config" entry after the call,
        // and any earlier value under that key is replaced. RequestBean then copies the map, so
        // later changes to the caller's map don't reach the request object.
        parameters.put("llm_config", llmConfigBean);

        String baseUrl = getBaseUrl(aiCloudUrlBean, CopilotLLMEnableCheckUtil.isPublic(aiCloudUrlBean));
        String url = String.format("%s/copilot/%s/execute/%s", baseUrl, assistant, task);

        // The body is the RequestBean serialized to JSON, and the reply is read as a raw string.
        // RestTemplate's default error handling throws on 4xx and 5xx statuses, so only successful
        // replies reach castResponse.
        HttpEntity<String> responseEntity = createRestTemplate().exchange(
                url,
                HttpMethod.POST,
                new HttpEntity(CopilotUtils.write(RequestBean.fromRequest(parameters, task, appId, userId, sessionId,
                        executionGroupId, messageId, question)), headers),
                String.class
        );
        return new CopilotServiceResponse(castResponse(responseEntity));
    }

    /**
     * Same endpoint, headers and timeouts as the other overload, but the given bean is serialized
     * as it is: no "llm_config" entry is added and no message is built.
     */
    public CopilotServiceResponse execute(String assistant, String task, CopilotRequestBean copilotRequestBean, AICloudUrlBean aiCloudUrlBean) {
        // 是否使用公有云
        String baseUrl = getBaseUrl(aiCloudUrlBean, CopilotLLMEnableCheckUtil.isPublic(aiCloudUrlBean));
        String url = String.format("%s/copilot/%s/execute/%s", baseUrl, assistant, task);
        HttpHeaders headers = createHttpHeader();

        HttpEntity<String> responseEntity = createRestTemplate().exchange(
                url,
                HttpMethod.POST,
                new HttpEntity(CopilotUtils.write(copilotRequestBean), headers),
                String.class
        );
        return new CopilotServiceResponse(castResponse(responseEntity));
    }


    private static String getBaseUrl(AICloudUrlBean aiCloudUrlBean, boolean isPublic) {
        String baseUrl;
        if (isPublic || isDefaultUrl(aiCloudUrlBean)) {
            baseUrl = DEFAULT_URL;
        } else {
            baseUrl = String.format("%s:%s/v1", aiCloudUrlBean.getHost().trim(), aiCloudUrlBean.getPort());
        }
        return baseUrl;
    }

    /**
     * Counts as unconfigured only when the host is empty and the port is negative together. A host
     * with a negative port, or an empty host with a port of zero or more, goes to the host:port
     * branch of getBaseUrl.
     */
    public static boolean isDefaultUrl(AICloudUrlBean aiCloudUrlBean) {
        return StringUtils.isEmpty(aiCloudUrlBean.getHost()) && aiCloudUrlBean.getPort() < 0;
    }

    /**
     * Health check that returns true only when the body of GET "<base>/alive" is exactly "alive".
     * Any exception, such as a connection failure, a timeout or an error status, is logged and
     * turned into false, so callers get a boolean and never an exception.
     */
    public boolean alive(AICloudUrlBean aiCloudUrlBean) {
        try {
            boolean isPublic = CopilotLLMEnableCheckUtil.isPublic(aiCloudUrlBean);

            String baseUrl = getBaseUrl(aiCloudUrlBean, isPublic);
            // 健康检查
            String url = String.format("%s/alive", baseUrl);
            final HttpHeaders headers = createHttpHeader();
            HttpEntity<String> responseEntity = createRestTemplate().exchange(url
                    , HttpMethod.GET
                    , new HttpEntity(headers),
                    String.class);

            // The comparison is exact and case-sensitive, and a null body gives false.
            return "alive".equals(responseEntity.getBody());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("alive check failed", e);
            return false;
        }
    }

    /**
     * Parses the reply body as JSON; the cast expects the service to return an object at the top
     * level.
     */
    private JSONObject castResponse(HttpEntity<String> responseEntity) {
        return (JSONObject) JSONFactory.createJSON(JSON.OBJECT, responseEntity.getBody());
    }

    /**
     * Protected, and a new instance is built on every call. With both timeouts at 360000 ms, a
     * stalled service can hold the calling thread for up to six minutes while connecting and again
     * while reading.
     */
    protected RestTemplate createRestTemplate() {
        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();

        simpleClientHttpRequestFactory.setConnectTimeout(TIMEOUT);
        simpleClientHttpRequestFactory.setReadTimeout(TIMEOUT);

        return new RestTemplate(simpleClientHttpRequestFactory);
    }

    /**
     * Only the content type is set, to JSON with UTF-8 charset; alive sends the same headers on
     * its GET.
     */
    private HttpHeaders createHttpHeader() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return headers;
    }

    /**
     * Request body for the first execute overload, serialized by CopilotUtils.write. equals,
     * hashCode and toString use all eight fields.
     */
    private static final class RequestBean {
        private List<CopilotMessageBean> messages;
        private Map<String, Object> parameters;
        private String appId;
        private String userId;
        private String sessionId;
        private String executionGroupId;
        private String messageId;
        private String question;

        /**
         * Wraps the question into one message with role "HUMAN", a fresh random UUID as its id,
         * the task and the execution group. The messageId argument is stored in its own field and
         * is not used as the message's id. parameters must be non-null because it is copied.
         */
        public static RequestBean fromRequest(Map<String, Object> parameters, String task,
                                              String appId, String userId, String sessionId,
                                              String executionGroupId, String messageId, String question) {
            RequestBean bean = new RequestBean();
            CopilotMessageBean copilotMessageBean = new CopilotMessageBean();
            copilotMessageBean.setId(UUID.randomUUID().toString());
            copilotMessageBean.setRole("HUMAN");
            copilotMessageBean.setContent(question);
            copilotMessageBean.setTask(task);
            copilotMessageBean.setExecution_group(executionGroupId);
            // singletonList gives a list with exactly one element that cannot be changed in size.
            bean.messages = Collections.singletonList(copilotMessageBean);
            // Shallow copy: the values, including the "llm_config" bean, are shared with the
            // caller's map.
            bean.parameters = new HashMap<>(parameters);
            bean.appId = appId;
            bean.userId = userId;
            bean.sessionId = sessionId;
            bean.executionGroupId = executionGroupId;
            bean.messageId = messageId;
            bean.question = question;
            return bean;
        }

        public RequestBean() {
        }

        /**
         * Null-safe comparison of the eight fields in declaration order; the first mismatch
         * returns false, and two nulls count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof RequestBean)) return false;
            RequestBean other = (RequestBean) o;
            Object this$messages = this.getMessages();
            Object other$messages = other.getMessages();
            if (this$messages == null ? other$messages != null : !this$messages.equals(other$messages)) return false;
            Object this$parameters = this.getParameters();
            Object other$parameters = other.getParameters();
            if (this$parameters == null ? other$parameters != null : !this$parameters.equals(other$parameters))
                return false;
            Object this$appId = this.getAppId();
            Object other$appId = other.getAppId();
            if (this$appId == null ? other$appId != null : !this$appId.equals(other$appId)) return false;
            Object this$userId = this.getUserId();
            Object other$userId = other.getUserId();
            if (this$userId == null ? other$userId != null : !this$userId.equals(other$userId)) return false;
            Object this$sessionId = this.getSessionId();
            Object other$sessionId = other.getSessionId();
            if (this$sessionId == null ? other$sessionId != null : !this$sessionId.equals(other$sessionId))
                return false;
            Object this$executionGroupId = this.getExecutionGroupId();
            Object other$executionGroupId = other.getExecutionGroupId();
            if (this$executionGroupId == null ? other$executionGroupId != null : !this$executionGroupId.equals(other$executionGroupId))
                return false;
            Object this$messageId = this.getMessageId();
            Object other$messageId = other.getMessageId();
            if (this$messageId == null ? other$messageId != null : !this$messageId.equals(other$messageId))
                return false;
            Object this$question = this.getQuestion();
            Object other$question = other.getQuestion();
            if (this$question == null ? other$question != null : !this$question.equals(other$question)) return false;
            return true;
        }

        /**
         * Starts at 1 and, for each field, multiplies by 59 and adds the field's hash, or 43 for
         * null. Example: with null messages the first step gives 1*59+43 = 102, and parameters is
         * folded in next.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            Object $messages = this.getMessages();
            result = result * PRIME + ($messages == null ? 43 : $messages.hashCode());
            Object $parameters = this.getParameters();
            result = result * PRIME + ($parameters == null ? 43 : $parameters.hashCode());
            Object $appId = this.getAppId();
            result = result * PRIME + ($appId == null ? 43 : $appId.hashCode());
            Object $userId = this.getUserId();
            result = result * PRIME + ($userId == null ? 43 : $userId.hashCode());
            Object $sessionId = this.getSessionId();
            result = result * PRIME + ($sessionId == null ? 43 : $sessionId.hashCode());
            Object $executionGroupId = this.getExecutionGroupId();
            result = result * PRIME + ($executionGroupId == null ? 43 : $executionGroupId.hashCode());
            Object $messageId = this.getMessageId();
            result = result * PRIME + ($messageId == null ? 43 : $messageId.hashCode());
            Object $question = this.getQuestion();
            result = result * PRIME + ($question == null ? 43 : $question.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "CopilotService.RequestBean(messages=" + this.getMessages() + ", parameters=" + this.getParameters() + ", appId=" + this.getAppId() + ", userId=" + this.getUserId() + ", sessionId=" + this.getSessionId() + ", executionGroupId=" + this.getExecutionGroupId() + ", messageId=" + this.getMessageId() + ", question=" + this.getQuestion() + ")";
        }

        public List<CopilotMessageBean> getMessages() {
            return this.messages;
        }

        public Map<String, Object> getParameters() {
            return this.parameters;
        }

        public String getAppId() {
            return this.appId;
        }

        public String getUserId() {
            return this.userId;
        }

        public String getSessionId() {
            return this.sessionId;
        }

        public String getExecutionGroupId() {
            return this.executionGroupId;
        }

        public String getMessageId() {
            return this.messageId;
        }

        public String getQuestion() {
            return this.question;
        }

        public void setMessages(List<CopilotMessageBean> messages) {
            this.messages = messages;
        }

        public void setParameters(Map<String, Object> parameters) {
            this.parameters = parameters;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public void setExecutionGroupId(String executionGroupId) {
            this.executionGroupId = executionGroupId;
        }

        public void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        public void setQuestion(String question) {
            this.question = question;
        }
    }

    /**
     * Model settings placed under "llm_config" in the request parameters: the cloud type, the
     * model name, the API key and extra string params.
     */
    private static class LLMConfigBean {
        private String type;
        private String modelName;
        private String apiKey;
        private Map<String, String> params;

        public LLMConfigBean() {
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof LLMConfigBean)) return false;
            LLMConfigBean other = (LLMConfigBean) o;
            // canEqual is asked on the other object, so a subclass that overrides canEqual can
            // refuse equality with a plain LLMConfigBean.
            if (!other.canEqual((Object) this)) return false;
            Object this$type = this.getType();
            Object other$type = other.getType();
            if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
            Object this$modelName = this.getModelName();
            Object other$modelName = other.getModelName();
            if (this$modelName == null ? other$modelName != null : !this$modelName.equals(other$modelName))
                return false;
            Object this$apiKey = this.getApiKey();
            Object other$apiKey = other.getApiKey();
            if (this$apiKey == null ? other$apiKey != null : !this$apiKey.equals(other$apiKey)) return false;
            Object this$params = this.getParams();
            Object other$params = other.getParams();
            if (this$params == null ? other$params != null : !this$params.equals(other$params)) return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof LLMConfigBean;
        }

        /**
         * Same 59 and 43 scheme as RequestBean, over type, modelName, apiKey and params in that
         * order.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            Object $type = this.getType();
            result = result * PRIME + ($type == null ? 43 : $type.hashCode());
            Object $modelName = this.getModelName();
            result = result * PRIME + ($modelName == null ? 43 : $modelName.hashCode());
            Object $apiKey = this.getApiKey();
            result = result * PRIME + ($apiKey == null ? 43 : $apiKey.hashCode());
            Object $params = this.getParams();
            result = result * PRIME + ($params == null ? 43 : $params.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "CopilotService.LLMConfigBean(type=" + this.getType() + ", modelName=" + this.getModelName() + ", apiKey=" + this.getApiKey() + ", params=" + this.getParams() + ")";
        }

        public String getType() {
            return this.type;
        }

        public String getModelName() {
            return this.modelName;
        }

        public String getApiKey() {
            return this.apiKey;
        }

        public Map<String, String> getParams() {
            return this.params;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setModelName(String modelName) {
            this.modelName = modelName;
        }

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }

        public void setParams(Map<String, String> params) {
            this.params = params;
        }
    }
}
