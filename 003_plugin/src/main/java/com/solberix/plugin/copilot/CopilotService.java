/*
 * Sends requests to a remote assistant service over HTTP and turns its JSON replies into
 * CopilotServiceResponse objects. Each execute call first asks the service for its version at
 * baseUrl/version, and throws unless that version matches the plugin's. Only then does it POST a
 * JSON body, written by CopilotUtils.write, to baseUrl/copilot/{assistant}/execute/{task}. Every
 * request uses a fresh RestTemplate with a JSON content-type header.
 */
package com.solberix.plugin.copilot;

import com.solberix.plugin.copilot.bean.AICloudUrlBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.plugin.copilot.bean.CopilotRequestBean;
import com.solberix.plugin.copilot.exception.CopilotJsonResponseException;
import com.solberix.plugin.copilot.exception.CopilotServerError;
import com.solberix.plugin.copilot.exception.CopilotVersionMismatchException;
import com.fr.json.JSON;
import com.fr.json.JSONFactory;
import com.fr.json.JSONObject;
import com.fr.log.FineLoggerFactory;
import com.fr.security.ipcheck.IPWhiteListChecker;
import com.fr.stable.StringUtils;
import com.fr.third.fasterxml.jackson.databind.ObjectMapper;
import com.fr.third.springframework.http.HttpEntity;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.HttpMethod;
import com.fr.third.springframework.http.HttpStatus;
import com.fr.third.springframework.http.MediaType;
import com.fr.third.springframework.http.client.SimpleClientHttpRequestFactory;
import com.fr.third.springframework.web.client.HttpClientErrorException;
import com.fr.third.springframework.web.client.RestTemplate;
import lombok.Data;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class CopilotService {
    private static final CopilotService INSTANCE = new CopilotService();
    /**
     * 360 seconds, expressed as 360000 milliseconds, used for both the connect timeout and the
     * read timeout of every request.
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(360);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private CopilotService() {
    }

    public static CopilotService getInstance() {
        return INSTANCE;
    }

    public CopilotServiceResponse execute(String assistant, String task, CopilotLLMConfigBean copilotLLMConfigBean, Map<String, Object> parameters, String appId, String userId, String sessionId, String executionGroupId, String messageId, String question, String baseUrl) {
        // Runs before the body is built, so a version mismatch or an unreachable service throws
        // before anything is posted.
        checkCopilotVersion(baseUrl);
        HttpHeaders headers = createHttpHeader();
        LLMConfigBean llmConfigBean = new LLMConfigBean();
        llmConfigBean.setType(copilotLLMConfigBean.getCloudType());
        llmConfigBean.setParams(copilotLLMConfigBean.getParams());
        llmConfigBean.setApiKey(copilotLLMConfigBean.getApiKey());
        llmConfigBean.setModelName(copilotLLMConfigBean.getModelName());

        parameters.put("llm_config", llmConfigBean);
        String url = String.format("%s/copilot/%s/execute/%s", baseUrl, assistant, task);
        FineLoggerFactory.getLogger().info("CopilotService execute url: {}", url);
        // RequestBean copies parameters into a new map, so llm_config has to be put into the map
        // before this line for it to be sent.
        HttpEntity<String> responseEntity = createRestTemplate().exchange(url, HttpMethod.POST, new HttpEntity(CopilotUtils.write(RequestBean.fromRequest(parameters, task, appId, userId, sessionId, executionGroupId, messageId, question)), headers), String.class, new Object[0]);
        CopilotServiceResponse copilotServiceResponse = new CopilotServiceResponse(castResponse(responseEntity));
        if (StringUtils.isEmpty(copilotServiceResponse.getData())) {
            throw new CopilotJsonResponseException("null");

        }
        return copilotServiceResponse;
    }

    /**
     * Variant for callers that already hold a full CopilotRequestBean; it does the same version
     * check and uses the same URL, but it neither logs nor rejects empty data.
     */
    public CopilotServiceResponse execute(String assistant, String task, CopilotRequestBean copilotRequestBean, String baseUrl) {
        checkCopilotVersion(baseUrl);
        String url = String.format("%s/copilot/%s/execute/%s", baseUrl, assistant, task);
        HttpHeaders headers = createHttpHeader();
        HttpEntity<String> responseEntity = createRestTemplate().exchange(url, HttpMethod.POST, new HttpEntity(CopilotUtils.write(copilotRequestBean), headers), String.class, new Object[0]);
        return new CopilotServiceResponse(castResponse(responseEntity));
    }

    /**
     * A bean counts as default only when the host is empty and the port is negative; any port of
     * zero or above means a custom address.
     */
    public static boolean isDefaultUrl(AICloudUrlBean urlBean) {
        return StringUtils.isEmpty(urlBean.getHost()) && urlBean.getPort() < 0;
    }

    /**
     * Returns true only when the body of GET baseUrl/alive is exactly alive. Any exception, from
     * the IP white-list check or from the request itself, is logged and becomes false.
     */
    public boolean alive(String baseUrl) {
        HttpHeaders headers;
        try {
            String url = String.format("%s/alive", baseUrl);

            IPWhiteListChecker.checkUrl(url);

            headers = createHttpHeader();
            HttpEntity<String> responseEntity = createRestTemplate().exchange(url, HttpMethod.GET, new HttpEntity(headers), String.class, new Object[0]);
            return "alive".equals(responseEntity.getBody());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("alive check failed", e);
            return false;
        }
    }

    /**
     * Throws CopilotVersionMismatchException when checkFineAIVersion rejects the reported version,
     * including when the reply has no version key, and also when the endpoint answers 404. Any
     * other failure, such as no connection or a body that isn't JSON, is logged and rethrown as
     * CopilotServerError.
     */
    public void checkCopilotVersion(String baseUrl) {
        try {
            String url = String.format("%s/version", baseUrl);
            HttpHeaders headers = createHttpHeader();
            HttpEntity<String> responseEntity = createRestTemplate().exchange(url, HttpMethod.GET, new HttpEntity(headers), String.class, new Object[0]);
            String body = responseEntity.getBody();
            Map<String, String> versionMap = MAPPER.readValue(body, Map.class);
            String version = versionMap.get("version");
            if (!CopilotUtils.checkFineAIVersion(version)) {
                throw new CopilotVersionMismatchException();
            }
        } catch (CopilotVersionMismatchException mismatch) {
            throw mismatch;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("check copilot version failed", e);
            // A missing version endpoint is treated as a version that cannot match, not as a
            // server fault.
            if (e instanceof HttpClientErrorException && ((HttpClientErrorException) e).getStatusCode() == HttpStatus.NOT_FOUND) {
                throw new CopilotVersionMismatchException();
            } else {
                throw new CopilotServerError("Get copilot version error");
            }
        }
    }

    private JSONObject castResponse(HttpEntity<String> responseEntity) {
        return (JSONObject) JSONFactory.createJSON(JSON.OBJECT, responseEntity.getBody());
    }

    protected RestTemplate createRestTemplate() {
        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        simpleClientHttpRequestFactory.setConnectTimeout(TIMEOUT);
        simpleClientHttpRequestFactory.setReadTimeout(TIMEOUT);
        return new RestTemplate(simpleClientHttpRequestFactory);
    }

    private HttpHeaders createHttpHeader() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return headers;
    }

    @Data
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
         * Wraps question in a single HUMAN message with a random UUID id, tagged with task and the
         * execution group; question and executionGroupId are also kept as top-level fields.
         */
        public static RequestBean fromRequest(Map<String, Object> parameters, String task, String appId, String userId, String sessionId, String executionGroupId, String messageId, String question) {
            RequestBean bean = new RequestBean();
            CopilotMessageBean copilotMessageBean = new CopilotMessageBean();
            copilotMessageBean.setId(UUID.randomUUID().toString());
            copilotMessageBean.setRole("HUMAN");
            copilotMessageBean.setContent(question);
            copilotMessageBean.setTask(task);
            copilotMessageBean.setExecution_group(executionGroupId);
            bean.messages = Collections.singletonList(copilotMessageBean);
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
    }

    /**
     * Model settings sent under llm_config; type holds the source bean's cloud type.
     */
    @Data
    private static class LLMConfigBean {
        private String type;
        private String modelName;
        private String apiKey;
        private Map<String, String> params;

        public LLMConfigBean() {
        }
    }
}
