/*
 * Sends copilot task requests to a remote service over HTTP and wraps the JSON replies. Each
 * execute call first checks the server's version, then builds a POST to
 * baseUrl/copilot/{assistant}/execute/{task} and parses the body into a CopilotServiceResponse.
 * The first execute overload assembles the request from loose arguments and an LLM configuration,
 * while the second sends a prepared CopilotRequestBean. Every HTTP call gets a fresh RestTemplate
 * with the same long timeouts and a JSON content-type header, and the instance is a shared eagerly
 * built singleton.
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

    /**
     * Built eagerly at class load; the private constructor keeps getInstance the only way to
     * obtain it.
     */
    private static final CopilotService INSTANCE = new CopilotService();

    /**
     * 360 seconds converts to 360000 milliseconds, applied as both connect and read timeout.
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(360);

    public static final String DEFAULT_URL = "http://203.0.113.10:7555/v1";

    /**
     * Matched as a prefix, so "0.12.3" passes while "0.13.0" or "0.120" fail.
     */
    private static final String SUPPORTED_COPILOT_VERSION = "0.12.";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private CopilotService() {
    }

    public static CopilotService getInstance() {
        return INSTANCE;
    }

    /**
     * Runs a task for one question and returns the parsed reply, issuing two HTTP requests: the
     * version check, then the task POST.
     */
    public CopilotServiceResponse execute(String assistant, String task, CopilotLLMConfigBean copilotLLMConfigBean, Map<String, Object> parameters, String appId, String userId, String sessionId, String executionGroupId, String messageId, String question, String baseUrl) {
        checkCopilotVersion(baseUrl);
        HttpHeaders headers = createHttpHeader();

        LLMConfigBean llmConfigBean = new LLMConfigBean();
        llmConfigBean.setType(copilotLLMConfigBean.getCloudType());
        llmConfigBean.setParams(copilotLLMConfigBean.getParams());
        llmConfigBean.setApiKey(copilotLLMConfigBean.getApiKey());
        llmConfigBean.setModelName(copilotLLMConfigBean.getModelName());
        // The caller's parameters map itself gains an "llm_config" entry here, before it is copied
        // into the request bean.
        parameters.put("llm_config", llmConfigBean);

        String url = String.format("%s/copilot/%s/execute/%s", baseUrl, assistant, task);
        FineLoggerFactory.getLogger().info("CopilotService execute url: {}", url);
        // The body is a RequestBean holding one HUMAN message built from the question, plus the
        // parameters and identifiers.
        HttpEntity<String> responseEntity =
                createRestTemplate().exchange(url, HttpMethod.POST, new HttpEntity<>(CopilotUtils.write(RequestBean.fromRequest(parameters, task, appId, userId, sessionId, executionGroupId, messageId, question)), headers), String.class);
        CopilotServiceResponse copilotServiceResponse = new CopilotServiceResponse(castResponse(responseEntity));
        // A reply whose "data" is empty or null is rejected here rather than handed back to the
        // caller.
        if (StringUtils.isEmpty(copilotServiceResponse.getData())){
            throw new CopilotJsonResponseException("null");
        }
        return copilotServiceResponse;
    }
    /**
     * Sends a caller-built request bean unchanged and, unlike the other overload, returns the
     * reply even when its data is empty.
     */
    public CopilotServiceResponse execute(String assistant, String task, CopilotRequestBean copilotRequestBean, String baseUrl) {
        checkCopilotVersion(baseUrl);
        String url = String.format("%s/copilot/%s/execute/%s", baseUrl, assistant, task);
        HttpHeaders headers = createHttpHeader();
        HttpEntity<String> responseEntity = createRestTemplate().exchange(url, HttpMethod.POST, new HttpEntity<>(CopilotUtils.write(copilotRequestBean), headers), String.class);
        return new CopilotServiceResponse(castResponse(responseEntity));
    }

    public static boolean isDefaultUrl(AICloudUrlBean aiCloudUrlBean) {
        // 远程副驾的默认host和port都为空
        return StringUtils.isEmpty(aiCloudUrlBean.getHost()) && aiCloudUrlBean.getPort() < 0;
    }

    /**
     * Returns true only when GET baseUrl/alive answers with the exact body "alive"; any exception,
     * including the white-list check, is logged and yields false.
     */
    public boolean alive(String baseUrl) {
        try {
            String url = String.format("%s/alive", baseUrl);
            IPWhiteListChecker.checkUrl(url);
            HttpHeaders headers = createHttpHeader();
            HttpEntity<String> responseEntity = createRestTemplate().exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class);
            return "alive".equals(responseEntity.getBody());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("alive check failed", e);
            return false;
        }
    }

    /**
     * Reads {"version": ...} from baseUrl/version and throws CopilotVersionMismatchException
     * unless the version starts with the supported prefix.
     */
    public void checkCopilotVersion(String baseUrl) {
        try {
            String url = String.format("%s/version", baseUrl);
            HttpHeaders headers = createHttpHeader();
            HttpEntity<String> responseEntity = createRestTemplate().exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class);
            String body = responseEntity.getBody();
            Map<String, String> versionMap = MAPPER.readValue(body, Map.class);
            String version = versionMap.get("version");
            if (!version.startsWith(SUPPORTED_COPILOT_VERSION)){
                throw new CopilotVersionMismatchException();
            }
        } catch (CopilotVersionMismatchException versionMismatchException){
            throw versionMismatchException;
        }catch (Exception e) {
            FineLoggerFactory.getLogger().error("check copilot version failed", e);
            // A 404 from the version endpoint also counts as a mismatch; any other failure,
            // including a body without a "version" key, becomes CopilotServerError.
            if (e instanceof HttpClientErrorException && ((HttpClientErrorException) e).getStatusCode() == HttpStatus.NOT_FOUND){
                throw new CopilotVersionMismatchException();
            }
            throw new CopilotServerError("Get copilot version error");
        }
    }

    /**
     * Parses the body as a JSON object.
     */
    private JSONObject castResponse(HttpEntity<String> responseEntity) {
        return (JSONObject) JSONFactory.createJSON(JSON.OBJECT, responseEntity.getBody());
    }

    /**
     * Creates a new template on every call; being protected, subclasses can supply a different
     * one.
     */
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
         * Wraps the question in a single message with a random UUID id, role "HUMAN", the task and
         * the execution group id.
         */
        public static RequestBean fromRequest(Map<String, Object> parameters, String task, String appId, String userId, String sessionId, String executionGroupId, String messageId, String question) {
            RequestBean bean = new RequestBean();
            CopilotMessageBean copilotMessageBean = new CopilotMessageBean();
            copilotMessageBean.setId(UUID.randomUUID().toString());
            copilotMessageBean.setRole("HUMAN");
            copilotMessageBean.setContent(question);
            copilotMessageBean.setTask(task);
            copilotMessageBean.setExecution_group(executionGroupId);
            //noinspection Java9CollectionFactory
            bean.messages = Collections.singletonList(copilotMessageBean);
            // Shallow copy, so later changes to the caller's map do not alter the bean, but the
            // values themselves are shared.
            bean.parameters = new HashMap<>(parameters);
            bean.appId = appId;
            bean.userId = userId;
            bean.sessionId = sessionId;
            bean.executionGroupId = executionGroupId;
            bean.messageId = messageId;
            bean.question = question;
            return bean;
        }
    }

    /**
     * LLM settings placed under "llm_config"; type comes from the caller's cloud type.
     */
    @Data
    private static class LLMConfigBean {
        private String type;
        private String modelName;
        private String apiKey;
        private Map<String, String> params;
    }

}
